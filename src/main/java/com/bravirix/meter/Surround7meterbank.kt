package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ============================================================
// SURROUND7METERBANK — fixed geometry of the 7.x meter bank.
// ============================================================

private val LargeSlotW: Dp = 85.dp
private val PairBarGap: Dp = 1.dp
private val LcrBarGap: Dp = 1.dp

private val MiniSlotW: Dp = 75.dp
private val MiniPairGap: Dp = 1.dp

/**
 * Arranges the 8 channels into the large L/R (or L/C/R) group, C, LFE and
 * the two narrower mini pairs. The track arrangement (SMPTE or ITU) decides
 * the order; LFE is only shown for the 7.1 format. The bank is centred.
 */
@Composable
fun Surround7MeterBank(
    modifier: Modifier = Modifier,
    scope: MeterAnchorScope? = null,
) {
    val prefs = AppPreferences.shared
    val c = MeterSerialComm.channels
    // Any arrangement other than SMPTE, ITU included, takes the ITU branch.
    val smpte = prefs.trackArrangement == TrackArrangement.SMPTE
    val f71 = prefs.surroundFormat == SurroundFormat.F71

    // The phase meter shifts the large and mini groups down; the mini
    // groups always keep an extra 8dp.
    val largeShift = if (prefs.showPhaseMeter) 54.dp else 0.dp
    // Both rows of the mini column take this value as their spacing, so the 8dp applies even with
    // the phase meter off: 42dp with it on, 8dp without.
    val miniShift = (if (prefs.showPhaseMeter) 34.dp else 0.dp) + 8.dp

    // BoxWithConstraints is used only so cLiveTop can read maxHeight. Example: with maxHeight
    // 400dp, cLiveTop is (400 - 12) / 2 + 13 = 207dp.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Reference y for the mini scales: half of the usable height
        // (minus 12dp) plus 13dp.
        val cLiveTop: Dp = (maxHeight - 12.dp) / 2f + 13.dp

        // The Row centres the whole bank horizontally, so hiding LFE (not 7.1) narrows the bank
        // and shifts every group; nothing keeps a fixed slot for it.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            if (smpte) {
                // Both branches index c[0] to c[7], so channels must hold at least 8 entries or
                // this throws.
                smpteBars(c, prefs, f71, largeShift, miniShift, cLiveTop, scope)
            } else {
                ituBars(c, prefs, f71, largeShift, miniShift, cLiveTop, scope)
            }
        }
    }
}

/** SMPTE order: L/R pair, C, optional LFE, then the mini pairs. */
@Composable
private fun smpteBars(
    c: List<ChannelData>,
    prefs: AppPreferences,
    f71: Boolean,
    largeShift: Dp,
    miniShift: Dp,
    cLiveTop: Dp,
    scope: MeterAnchorScope? = null,
) {
    // Channels 0 and 1 go to L and R in both orders; the phase meter under this pair is labelled
    // "Phase", while the ITU group says "L-R Phase".
    LargePairGroup(
        chL = c[0], chR = c[1],
        lblL = prefs.label(0), lblR = prefs.label(1),
        meterWidth = LargeSlotW, spacing = PairBarGap,
        spare = largeShift, phaseLabel = "Phase",
        showPhase = prefs.showPhaseMeter,
        anchorL = 0, anchorR = 1, scope = scope,
    )
    // Channel 2 is C in both orders; in SMPTE it stands alone instead of inside the L/C/R group.
    LargeMonoGroup(
        ch = c[2], lbl = prefs.label(2),
        meterWidth = LargeSlotW, spare = largeShift,
        showPhase = prefs.showPhaseMeter, anchor = 2, scope = scope,
    )
    // Channel 3 (LFE) is drawn only for F71, and its index stays 3 even when hidden, so channels 4
    // to 7 never move.
    if (f71) {
        LargeMonoGroup(
            ch = c[3], lbl = prefs.label(3),
            meterWidth = LargeSlotW, spare = largeShift,
            showPhase = prefs.showPhaseMeter, anchor = 3, scope = scope,
        )
    }
    miniZone(c, prefs, miniShift, cLiveTop, scope)
}

/** ITU order: L/C/R group, the mini pairs, then optional LFE. */
@Composable
private fun ituBars(
    c: List<ChannelData>,
    prefs: AppPreferences,
    f71: Boolean,
    largeShift: Dp,
    miniShift: Dp,
    cLiveTop: Dp,
    scope: MeterAnchorScope? = null,
) {
    // C sits between L and R.
    LargeLCRGroup(
        chL = c[0], chC = c[2], chR = c[1],
        lblL = prefs.label(0), lblC = prefs.label(2), lblR = prefs.label(1),
        meterWidth = LargeSlotW, spacing = LcrBarGap, spare = largeShift,
        phaseLabel = "L-R Phase",
        showPhase = prefs.showPhaseMeter,
        anchorL = 0, anchorC = 2, anchorR = 1, scope = scope,
    )
    // In ITU order LFE follows the mini zone, so it ends up at the right edge of the bank.
    miniZone(c, prefs, miniShift, cLiveTop, scope)
    if (f71) {
        LargeMonoGroup(
            ch = c[3], lbl = prefs.label(3),
            meterWidth = LargeSlotW, spare = largeShift,
            showPhase = prefs.showPhaseMeter, anchor = 3, scope = scope,
        )
    }
}

/**
 * The two stacked mini pair rows (channels 4/5 and 6/7).
 */
@Composable
private fun miniZone(
    c: List<ChannelData>,
    prefs: AppPreferences,
    spacing: Dp,
    cLiveTop: Dp,
    scope: MeterAnchorScope? = null,
) {
    // Channels 4/5 sit above 6/7 in one column, so both pairs share one MiniSlotW-wide column in
    // the Row.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MiniPairGroup(
            chL = c[4], chR = c[5],
            lblL = prefs.label(4), lblR = prefs.label(5),
            meterWidth = MiniSlotW, spacing = MiniPairGap, spare = spacing,
            height = cLiveTop, showPhase = prefs.showPhaseMeter,
            anchorL = 4, anchorR = 5, scope = scope,
        )
        // The 4dp upward offset moves only drawing, not layout, so the Column still measures the
        // full height of this row.
        MiniPairGroup(
            chL = c[6], chR = c[7],
            lblL = prefs.label(6), lblR = prefs.label(7),
            meterWidth = MiniSlotW, spacing = MiniPairGap, spare = spacing,
            height = cLiveTop, showPhase = prefs.showPhaseMeter,
            modifier = Modifier.offset(y = (-4).dp),              // lower row sits 4dp higher
            anchorL = 6, anchorR = 7, scope = scope,
        )
    }
}
