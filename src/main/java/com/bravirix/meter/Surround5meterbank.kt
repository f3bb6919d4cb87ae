/*
 * Draws a centred row of large meters for a five-channel surround bank, with an optional LFE bar.
 * It reads the current preferences and the channel list from MeterSerialComm each time it
 * composes. The track arrangement picks one of two layout functions. Each places its pair, mono or
 * L/C/R groups in a fixed order and gives every group its channel data, label, slot width, gap,
 * phase meter width, channel indices and the optional anchor scope.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// MARK: - Layout constants (5-bar Surround)
private val largeSlot   = 85.dp
private val pairBarGap  =  1.dp

/** Gap between the bars of the ITU L/C/R group. */
private val lcrBarGap   =  1.dp


// MARK: – Surround Meter Bank

@Composable
fun Surround5MeterBank(
    modifier: Modifier = Modifier,
    scope: MeterAnchorScope? = null,
) {
    val shared     = AppPreferences.shared
    val ch         = MeterSerialComm.channels
    val isSMPTE    = shared.trackArrangement == TrackArrangement.SMPTE
    // Only 5.1 shows the LFE bar, so any other format, 7.1 included, leaves index 3 unread.
    val hasLFE     = shared.surroundFormat == SurroundFormat.F51
    // Every group gets 54 dp for its phase meter when it is shown and 15 dp when it is not.
    val pmWidth    = (if (shared.showPhaseMeter) 54f else 15f).dp
    Row(
        modifier             = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment    = Alignment.Top,
    ) {
        if (isSMPTE) {
            smpteBars(ch, shared, hasLFE, pmWidth, scope)
        } else {
            ituBars(ch, shared, hasLFE, pmWidth, scope)
        }
    }
}

// SMPTE layout: (L+R) pair | C | [LFE] | (Ls+Rs) pair
@Composable
fun smpteBars(
    ch: List<ChannelData>,
    prefs: AppPreferences,
    hasLFE: Boolean,
    pmWidth: Dp,
    scope: MeterAnchorScope? = null,
) {
    // 0=L, 1=R, 2=C, 3=LFE(opt), 4=Ls, 5=Rs
    LargePairGroup(ch[0], ch[1], prefs.label(0), prefs.label(1), largeSlot, pairBarGap,
        pmWidth, "Phase", prefs.showPhaseMeter, 0, 1, scope)
    // Index 5 is read whether or not hasLFE is set, so ch needs at least six entries here and in
    // ituBars.
    LargeMonoGroup(ch[2], prefs.label(2), largeSlot, pmWidth, prefs.showPhaseMeter, 2, scope)
    if (hasLFE) {
        LargeMonoGroup(ch[3], prefs.label(3), largeSlot, pmWidth, prefs.showPhaseMeter, 3, scope)
    }
    LargePairGroup(ch[4], ch[5], prefs.label(4), prefs.label(5), largeSlot, pairBarGap,
        pmWidth, "Phase", prefs.showPhaseMeter, 4, 5, scope)
}

// ITU layout: (L+C+R) group with L-R phase | (Ls+Rs) pair | [LFE]
@Composable
fun ituBars(
    ch: List<ChannelData>,
    prefs: AppPreferences,
    hasLFE: Boolean,
    pmWidth: Dp,
    scope: MeterAnchorScope? = null) {
    // 0=L, 1=R, 2=C, 3=LFE(opt), 4=Ls, 5=Rs
    LargeLCRGroup(ch[0], ch[2], ch[1], prefs.label(0), prefs.label(2), prefs.label(1),
        largeSlot, lcrBarGap, pmWidth, "L-R Phase", prefs.showPhaseMeter, 0, 2, 1, scope)
    LargePairGroup(ch[4], ch[5], prefs.label(4), prefs.label(5), largeSlot, pairBarGap,
        pmWidth, "Phase", prefs.showPhaseMeter, 4, 5, scope)
    if (hasLFE) {
        // In ITU order the LFE bar comes last, after the surround pair, not between C and the
        // surrounds.
        LargeMonoGroup(ch[3], prefs.label(3), largeSlot, pmWidth, prefs.showPhaseMeter, 3, scope)
    }
}
