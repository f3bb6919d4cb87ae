/*
 * Draws the surround and Atmos meter banks: it reads the meter mode, track arrangement, surround
 * or Atmos format and phase-meter setting from AppPreferences.shared, then picks one layout
 * function. Each layout lines up pair, mono and L-C-R meter groups, taking each channel's data by
 * index from MeterSerialComm.channels and its label from preferences. The helpers lpair, llcr,
 * lmono, apair and amono fix the slot width and pair spacing, so the layouts only choose which
 * channels go where. Every group gets the same phase-strip height and the anchor scope from
 * MeterScaleLabelHost.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * SMPTE and ITU meter layouts for surround 5.1/7.1 and the Atmos formats.
 *
 * Meters are centred in a full-size row inside a [MeterScaleLabelHost].
 */
// Large meter metrics.
private val kSlot = 110.dp
/**
 * Negative, and passed straight to LargePairGroup as the spacing inside a pair rather than through
 * gap, so the zero clamp in gap does not apply to it.
 */
private val kPairGap = (-10).dp
private val kLcrGap = 15.dp
private val kGroupGap = 10.dp
private val kLtrtGap = 60.dp

// Atmos slot metrics.
private val kASlot = 95.dp
/**
 * apair uses this -30dp for Atmos9 formats and -30 + 15 = -15dp for every other format.
 */
private val kAPairGap = (-30).dp
/**
 * Sets the spacing between groups in atmosSMPTE, and is the base that atmos9SMPTE subtracts from
 * to get its grpGap.
 */
private val kAGroupGap = (-5).dp
/**
 * Used only as kAGrpGap + kAGrpGap2 = -12 + 30 = 18dp, which is the spacer between the Atmos SMPTE
 * groups.
 */
private val kAGrpGap = (-12).dp
/**
 * Also used alone, as the 30dp trailing spacer in atmosSMPTE and as the extra spacers in the 9sm
 * bed group.
 */
private val kAGrpGap2 = 30.dp

/**
 * Entry point of the bank. Modes without a layout here leave the centred row empty.
 */
@Composable
fun ClassicSurroundMeterBank(modifier: Modifier = Modifier) {
    val prefs = AppPreferences.shared
    // Channels are read by fixed index. Surround layouts reach index 7 when Lt/Rt or 7.1 is shown,
    // and Atmos layouts always reach index 11.
    val channels = MeterSerialComm.channels
    val mode = prefs.meterMode
    val isSMPTE = prefs.trackArrangement == TrackArrangement.SMPTE
    val surroundFormat = prefs.surroundFormat
    val atmosFormat = prefs.atmosFormat
    // The phase strip is 50dp when the phase meter is shown and 8dp otherwise. It is computed once
    // and handed to every group.
    val ph = phaseHeight(prefs.showPhaseMeter)

    // The same anchor scope goes down to every group, so all meters in the bank share one
    // scale-label host.
    MeterScaleLabelHost(modifier = modifier.fillMaxSize()) { anchor ->
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            when (mode) {
                MeterMode.Surround ->
                    if (isSMPTE) surroundSMPTE(channels, prefs, surroundFormat, ph, anchor)
                    else surroundITU(channels, prefs, surroundFormat, ph, anchor)
                MeterMode.Surround7 ->
                    if (isSMPTE) surround7SMPTE(channels, prefs, surroundFormat, ph, anchor)
                    else surround7ITU(channels, prefs, surroundFormat, ph, anchor)
                // Both Atmos modes ignore the SMPTE/ITU setting and always use SMPTE channel
                // order.
                MeterMode.Atmos -> atmosSMPTE(channels, prefs, atmosFormat, ph, anchor)
                MeterMode.Atmos9 -> atmos9SMPTE(channels, prefs, atmosFormat, ph, anchor)
                else -> Unit
            }
        }
    }
}

// Horizontal spacer; negative widths collapse to zero.
@Composable
private fun gap(w: Dp) { Box(Modifier.width(w.coerceAtLeast(0.dp))) }

// ── Surround SMPTE: [L R][C][LFE][Ls Rs][+Ltrt] ──────────────────────────────

@Composable
private fun surroundSMPTE(channels: List<ChannelData>, prefs: AppPreferences, surroundFormat: SurroundFormat, ph: Dp, scope: MeterAnchorScope) {
    // Groups sit 10dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(kGroupGap), verticalAlignment = Alignment.Top) {
        lpair(channels[0], channels[1], prefs.label(0), prefs.label(1), "Phase", ph, prefs, 0, 1, scope)
        lmono(channels[2], prefs.label(2), ph, prefs, 2, scope)
        // When the format has no LFE, channel 3 is skipped, but the other channels keep their
        // fixed indices.
        if (surroundFormat.hasLFE) lmono(channels[3], prefs.label(3), ph, prefs, 3, scope)
        lpair(channels[4], channels[5], prefs.label(4), prefs.label(5), "Phase", ph, prefs, 4, 5, scope)
        // The Row already adds kGroupGap before and after this spacer, so subtracting both makes
        // the total distance to the Lt/Rt pair exactly kLtrtGap: 10 + (60 - 20) + 10 = 60dp.
        if (prefs.showLtRt) { gap(kLtrtGap - kGroupGap * 2); lpair(channels[6], channels[7], "Lt", "Rt", "Phase", ph, prefs, 6, 7, scope) }
    }
}

// ── Surround ITU: [L C R][Ls Rs][LFE][+Ltrt] ─────────────────────────────────

@Composable
private fun surroundITU(channels: List<ChannelData>, prefs: AppPreferences, surroundFormat: SurroundFormat, ph: Dp, scope: MeterAnchorScope) {
    Row(horizontalArrangement = Arrangement.spacedBy(kGroupGap), verticalAlignment = Alignment.Top) {
        // The arguments follow display order L, C, R, so channels 0, 2 and 1 are passed in that
        // order. Only the first and third, L and R, share the "L-R Phase" label.
        llcr(channels[0], channels[2], channels[1], prefs.label(0), prefs.label(2), prefs.label(1), "L-R Phase", ph, prefs, 0, 2, 1, scope)
        lpair(channels[4], channels[5], prefs.label(4), prefs.label(5), "Phase", ph, prefs, 4, 5, scope)
        if (surroundFormat.hasLFE) lmono(channels[3], prefs.label(3), ph, prefs, 3, scope)
        // Same arithmetic as the SMPTE layout: spacer plus the Row's own two kGroupGaps add up to
        // kLtrtGap.
        if (prefs.showLtRt) { gap(kLtrtGap - kGroupGap * 2); lpair(channels[6], channels[7], "Lt", "Rt", "Phase", ph, prefs, 6, 7, scope) }
    }
}

// ── Surround 7.1 SMPTE: [L R][C][LFE][Ls Rs][Lrs Rrs] ───────────────────────

@Composable
private fun surround7SMPTE(channels: List<ChannelData>, prefs: AppPreferences, surroundFormat: SurroundFormat, ph: Dp, scope: MeterAnchorScope) {
    Row(horizontalArrangement = Arrangement.spacedBy(kGroupGap), verticalAlignment = Alignment.Top) {
        lpair(channels[0], channels[1], prefs.label(0), prefs.label(1), "Phase", ph, prefs, 0, 1, scope)
        lmono(channels[2], prefs.label(2), ph, prefs, 2, scope)
        if (surroundFormat.hasLFE) lmono(channels[3], prefs.label(3), ph, prefs, 3, scope)
        lpair(channels[4], channels[5], prefs.label(4), prefs.label(5), "Phase", ph, prefs, 4, 5, scope)
        // Same call that lpair makes, with the rear pair on channels 6 and 7.
        LargePairGroup(channels[6], channels[7], prefs.label(6), prefs.label(7), kSlot, kPairGap, ph, "Phase", prefs.showPhaseMeter, 6, 7, scope)
    }
}

// ── Surround 7.1 ITU: [L C R][Ls Rs][Lrs Rrs][LFE] ──────────────────────────

@Composable
private fun surround7ITU(channels: List<ChannelData>, prefs: AppPreferences, surroundFormat: SurroundFormat, ph: Dp, scope: MeterAnchorScope) {
    Row(horizontalArrangement = Arrangement.spacedBy(kGroupGap), verticalAlignment = Alignment.Top) {
        llcr(channels[0], channels[2], channels[1], prefs.label(0), prefs.label(2), prefs.label(1), "L-R Phase", ph, prefs, 0, 2, 1, scope)
        lpair(channels[4], channels[5], prefs.label(4), prefs.label(5), "Phase", ph, prefs, 4, 5, scope)
        LargePairGroup(channels[6], channels[7], prefs.label(6), prefs.label(7), kSlot, kPairGap, ph, "Phase", prefs.showPhaseMeter, 6, 7, scope)
        // In the ITU 7.1 order the LFE meter comes last, after the rear pair.
        if (surroundFormat.hasLFE) lmono(channels[3], prefs.label(3), ph, prefs, 3, scope)
    }
}

// ── Atmos SMPTE: [ch 0-1][ch 2][LFE] | [ch 4-5][ch 6-7] | [ch 10-11][ch 14-15] ─

@Composable
private fun atmosSMPTE(channels: List<ChannelData>, prefs: AppPreferences, atmosFormat: AtmosFormat, ph: Dp, scope: MeterAnchorScope) {
    // The outer row has zero spacing, so only the explicit gap spacers separate the three Atmos
    // groups.
    Row(horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.Top) {
        // A 15dp spacer leads the row, and a 30dp spacer (kAGrpGap2) trails it.
        gap(15.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(kAGroupGap), verticalAlignment = Alignment.Top) {
            apair(channels[0], channels[1], prefs.label(0), prefs.label(1), "Phase", ph, prefs, 0, 1, scope)
            amono(channels[2], prefs.label(2), ph, prefs, 2, scope)
            if (atmosFormat.hasLFE) amono(channels[3], prefs.label(3), ph, prefs, 3, scope)
        }
        gap(kAGrpGap + kAGrpGap2)
        Row(horizontalArrangement = Arrangement.spacedBy(kAGroupGap), verticalAlignment = Alignment.Top) {
            apair(channels[4], channels[5], prefs.label(4), prefs.label(5), "Phase", ph, prefs, 4, 5, scope)
            apair(channels[6], channels[7], prefs.label(6), prefs.label(7), "Phase", ph, prefs, 6, 7, scope)
        }
        gap(kAGrpGap + kAGrpGap2)
        Row(horizontalArrangement = Arrangement.spacedBy(kAGroupGap), verticalAlignment = Alignment.Top) {
            // Channels 10-11 always appear. Channels 12-13 never appear in this layout.
            apair(channels[10], channels[11], prefs.label(10), prefs.label(11), "Phase", ph, prefs, 10, 11, scope)
            // A second height pair on channels 14-15 is drawn only when the format reports at
            // least two height pairs.
            if (atmosFormat.heightPairs >= 2)
                apair(channels[14], channels[15], prefs.label(14), prefs.label(15), "Phase", ph, prefs, 14, 15, scope)
        }
        gap(kAGrpGap2)
    }
}

// ── Atmos 9 SMPTE: [ch 0-1][ch 2][LFE] | [ch 8-9][ch 4-5][ch 6-7] | [ch 10-11][ch 12-13][ch 14-15] ─

@Composable
private fun atmos9SMPTE(channels: List<ChannelData>, prefs: AppPreferences, atmosFormat: AtmosFormat, ph: Dp, scope: MeterAnchorScope) {
    val is916 = atmosFormat.is916
    // The gap inside each group shrinks to -5 - 25 = -30dp for 9.1.6 and to -5 - 15 = -20dp for
    // the other Atmos9 formats.
    val grpGap = kAGroupGap - (if (is916) 25.dp else 15.dp)
    // Only 9.1.6 pulls the three groups closer together, by -5dp. The other formats leave no extra
    // spacing between groups.
    val grpRowGap = if (is916) (-5).dp else 0.dp
    val is9sm = atmosFormat.isAtmos9sm
    Row(horizontalArrangement = Arrangement.spacedBy(grpRowGap), verticalAlignment = Alignment.Top) {
        Row(horizontalArrangement = Arrangement.spacedBy(grpGap), verticalAlignment = Alignment.Top) {
            apair(channels[0], channels[1], prefs.label(0), prefs.label(1), "Phase", ph, prefs, 0, 1, scope)
            amono(channels[2], prefs.label(2), ph, prefs, 2, scope)
            if (atmosFormat.hasLFE) amono(channels[3], prefs.label(3), ph, prefs, 3, scope)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(grpGap), verticalAlignment = Alignment.Top) {
            apair(channels[8], channels[9], prefs.label(8), prefs.label(9), "Phase", ph, prefs, 8, 9, scope)
            // For 9sm, 30dp spacers sit after 8-9 and after 6-7. The row also puts grpGap on each
            // side of every spacer.
            if (is9sm) gap(kAGrpGap2)
            apair(channels[4], channels[5], prefs.label(4), prefs.label(5), "Phase", ph, prefs, 4, 5, scope)
            apair(channels[6], channels[7], prefs.label(6), prefs.label(7), "Phase", ph, prefs, 6, 7, scope)
            if (is9sm) gap(kAGrpGap2)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(grpGap), verticalAlignment = Alignment.Top) {
            apair(channels[10], channels[11], prefs.label(10), prefs.label(11), "Phase", ph, prefs, 10, 11, scope)
            // Height pairs fill in order 10-11, then 12-13, then 14-15. With three or more pairs
            // all are drawn, and with two, 12-13 is left out.
            if (atmosFormat.heightPairs >= 3)
                apair(channels[12], channels[13], prefs.label(12), prefs.label(13), "Phase", ph, prefs, 12, 13, scope)
            if (atmosFormat.heightPairs >= 2)
                apair(channels[14], channels[15], prefs.label(14), prefs.label(15), "Phase", ph, prefs, 14, 15, scope)
        }
    }
}

// ── Group helpers ────────────────────────────────────────────────────────────

// Large groups (Surround/7.1).

@Composable
private fun lpair(left: ChannelData, right: ChannelData, leftLabel: String, rightLabel: String, phaseLabel: String, ph: Dp, prefs: AppPreferences, leftIdx: Int, rightIdx: Int, scope: MeterAnchorScope) =
    LargePairGroup(left, right, leftLabel, rightLabel, kSlot, kPairGap, ph, phaseLabel, prefs.showPhaseMeter, leftIdx, rightIdx, scope)

/**
 * The three meters are set kLcrGap (15dp) apart in 110dp slots.
 */
@Composable
private fun llcr(left: ChannelData, center: ChannelData, right: ChannelData, leftLabel: String, centerLabel: String, rightLabel: String, phaseLabel: String, ph: Dp, prefs: AppPreferences, leftIdx: Int, centerIdx: Int, rightIdx: Int, scope: MeterAnchorScope) =
    LargeLCRGroup(left, center, right, leftLabel, centerLabel, rightLabel, kSlot, kLcrGap, ph, phaseLabel, prefs.showPhaseMeter, leftIdx, centerIdx, rightIdx, scope)

/**
 * A single channel in a 110dp slot, with no phase label.
 */
@Composable
private fun lmono(channel: ChannelData, label: String, ph: Dp, prefs: AppPreferences, index: Int, scope: MeterAnchorScope) =
    LargeMonoGroup(channel, label, kSlot, ph, prefs.showPhaseMeter, index, scope)

// Atmos groups.

@Composable
private fun apair(left: ChannelData, right: ChannelData, leftLabel: String, rightLabel: String, phaseLabel: String, ph: Dp, prefs: AppPreferences, leftIdx: Int, rightIdx: Int, scope: MeterAnchorScope) {
    // This reads prefs.atmosFormat directly rather than a format parameter, so the pair spacing
    // always follows the stored preference.
    val pairGap = if (prefs.atmosFormat.isAtmos9) kAPairGap else kAPairGap + 15.dp
    AtmosPairGroup(left, right, leftLabel, rightLabel, kASlot, pairGap, ph, phaseLabel, prefs.showPhaseMeter, leftIdx, rightIdx, scope)
}

/**
 * A single Atmos channel in the narrower 95dp slot.
 */
@Composable
private fun amono(channel: ChannelData, label: String, ph: Dp, prefs: AppPreferences, index: Int, scope: MeterAnchorScope) =
    AtmosMonoGroup(channel, label, kASlot, ph, prefs.showPhaseMeter, index, scope)

/**
 * The 8dp height still leaves a strip when the phase meter is hidden.
 */
private fun phaseHeight(showPhase: Boolean): Dp = if (showPhase) 50.dp else 8.dp
