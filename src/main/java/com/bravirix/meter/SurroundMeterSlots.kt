/*
 * Composable slots that lay out meter groups for several surround layouts: a large pair, a large
 * L/C/R trio, a large mono channel, an Atmos pair, an Atmos mono channel and a compact pair. Each
 * group is a column of fixed width holding a row of bars that takes the leftover height, and an
 * optional phase section below it. The caller supplies meterWidth and spacing, and each group
 * derives its width from them. Every bar's modifier passes through meterAnchor with its anchor
 * index and the optional scope. Phase views always read the left channel of the group.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Per-layout composable slots.
//
// The parent owns scaling (meterWidth, spacing, spare) and total height.
// Each slot handles its own phase-view vertical allocation (the only piece genuinely
// unique to that layout).

@Composable
fun LargePairGroup(
    chL: ChannelData, chR: ChannelData,
    lblL: String, lblR: String,
    meterWidth: Dp, spacing: Dp,
    spare: Dp,
    phaseLabel: String, showPhase: Boolean,
    anchorL: Int = -1, anchorR: Int = -1,
    scope: MeterAnchorScope? = null
) {
    // Two bars plus one gap; for example, meterWidth 40dp and spacing 8dp give 88dp. This matches
    // Arrangement.spacedBy(spacing) in the row, so the bars fill the column exactly.
    val groupWidth = meterWidth * 2f + spacing
    Column(
        modifier = Modifier
            .width(groupWidth)
            .fillMaxHeight()
            .padding(bottom = 2.dp)
    ) {
        // weight(1f) gives the bar row all the height that the phase section does not use, so the
        // phase section stays inside the fillMaxHeight column.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // Only the left bar passes MeterStats::registerScreenUpdate as onDraw; the right bar
            // uses MeterBar's default.
            MeterBar(chL, lblL, modifier = meterAnchor(Modifier.width(meterWidth), anchorL, scope), onDraw = MeterStats::registerScreenUpdate)
            MeterBar(chR, lblR, modifier = meterAnchor(Modifier.width(meterWidth), anchorR, scope))
        }
        if (showPhase) {
            Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // The phase view is 40dp narrower than the group and is driven by chL alone; for
                // example, an 88dp group gives a 48dp by 18dp phase view.
                PhaseSectionViewM(chL, groupWidth - 40.dp, 18.dp, phaseLabel)
            }
        }
    }
}

@Composable
fun LargeLCRGroup(
    chL: ChannelData, chC: ChannelData, chR: ChannelData,
    lblL: String, lblC: String, lblR: String,
    meterWidth: Dp, spacing: Dp,
    spare: Dp,
    phaseLabel: String, showPhase: Boolean,
    anchorL: Int = -1, anchorC: Int = -1, anchorR: Int = -1,
    scope: MeterAnchorScope? = null
) {
    // Three bars and two gaps; for example, 40dp and 8dp give 136dp.
    val groupWidth = meterWidth * 3f + spacing * 2f
    Column(
        modifier = Modifier
            .width(groupWidth)
            .fillMaxHeight()
            .padding(bottom = 2.dp)
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            MeterBar(chL, lblL, modifier = meterAnchor(Modifier.width(meterWidth), anchorL, scope))
            MeterBar(chC, lblC, modifier = meterAnchor(Modifier.width(meterWidth), anchorC, scope))
            MeterBar(chR, lblR, modifier = meterAnchor(Modifier.width(meterWidth), anchorR, scope))
        }
        if (showPhase) {
            Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // Phase again comes only from chL, not chC or chR; a 136dp group yields a 96dp
                // phase view.
                PhaseSectionViewM(chL, groupWidth - 40.dp, 18.dp, phaseLabel)
            }
        }
    }
}

@Composable
fun LargeMonoGroup(
    ch: ChannelData,
    lbl: String,
    meterWidth: Dp,
    spare: Dp,
    showPhase: Boolean,
    anchor: Int = -1,
    scope: MeterAnchorScope? = null
) {
    // A single bar needs no spacing, so the column is just meterWidth.
    Column(
        modifier = Modifier
            .width(meterWidth)
            .fillMaxHeight()
            .padding(bottom = 2.dp)
    ) {
        Row(modifier = Modifier.weight(1f)) {
            MeterBar(ch, lbl, modifier = meterAnchor(Modifier.width(meterWidth), anchor, scope))
        }
        if (showPhase) {
            // Reserve the space of a phase section (invisible "Phase" label plus a
            // zero-width placeholder bar) without drawing any phase data.
            Column {
                Text(
                    text = "Phase",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = Color.White.copy(alpha = 0f)
                )
                // The zero width keeps the bar invisible, while the 18dp height and padding still
                // take up vertical space, so this bar lines up with neighbouring groups that draw
                // a real phase section.
                PhaseBarDummy(modifier = Modifier.width(0.dp).height(18.dp).padding(top = 2.dp, bottom = 8.dp))
            }
        }
    }
}

@Composable
fun AtmosPairGroup(
    chL: ChannelData, chR: ChannelData,
    lblL: String, lblR: String,
    meterWidth: Dp, spacing: Dp,
    spare: Dp,
    phaseLabel: String, showPhase: Boolean,
    anchorL: Int = -1, anchorR: Int = -1,
    scope: MeterAnchorScope? = null
) {
    // The shared preferences are read here only for the text size of the phase label.
    val prefs = AppPreferences.shared
    val groupWidth = meterWidth * 2f + spacing
    Column(
        modifier = Modifier
            .width(groupWidth)
            .fillMaxHeight()
            .padding(bottom = 2.dp)
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            MeterBar(chL, lblL, modifier = meterAnchor(Modifier.width(meterWidth), anchorL, scope), onDraw = MeterStats::registerScreenUpdate)
            MeterBar(chR, lblR, modifier = meterAnchor(Modifier.width(meterWidth), anchorR, scope))
        }
        if (showPhase) {
            Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // The label size is textSize minus 5, floored at 7; for example, textSize 14 gives
                // 9sp and textSize 10 gives 7sp. The width is the group width minus 45dp.
                PhaseSectionViewAt(
                    chL,
                    groupWidth - 45.dp,
                    15.dp,
                    phaseLabel,
                    kotlin.math.max(prefs.textSize - 5.0, 7.0).sp
                )
            }
        }
    }
}

@Composable
fun AtmosMonoGroup(
    ch: ChannelData,
    lbl: String,
    meterWidth: Dp,
    phaseHeight: Dp,
    showPhase: Boolean,
    anchor: Int = -1,
    scope: MeterAnchorScope? = null
) {
    Column(
        modifier = Modifier
            .width(meterWidth)
            .fillMaxHeight()
            .padding(bottom = 2.dp)
    ) {
        Row(modifier = Modifier.weight(1f)) {
            MeterBar(ch, lbl, modifier = meterAnchor(Modifier.width(meterWidth), anchor, scope))
        }
        if (showPhase) {
            // Unlike LargeMonoGroup, this slot reserves an explicit phaseHeight from the caller
            // instead of a dummy bar, with a transparent label for spacing.
            Column(modifier = Modifier.width(meterWidth).height(phaseHeight)) {
                Text("Phase", color = Color.Transparent, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}

@Composable
fun MiniPairGroup(
    chL: ChannelData, chR: ChannelData,
    lblL: String, lblR: String,
    meterWidth: Dp, spacing: Dp,
    spare: Dp,
    height: Dp, showPhase: Boolean,
    modifier: Modifier = Modifier,
    anchorL: Int = -1, anchorR: Int = -1,
    scope: MeterAnchorScope? = null
) {
    val groupWidth = meterWidth * 2f + spacing
    // A caller modifier and fixed height replace fillMaxHeight, so the parent decides where this
    // group sits and how tall it is.
    Column(
        modifier = modifier
            .width(groupWidth)
            .height(height)
            .padding(bottom = 2.dp)
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // MeterBarMini takes the modifier positionally, and fillMaxHeight makes each bar fill
            // the weighted row.
            MeterBarMini(chL, lblL, meterAnchor(Modifier.width(meterWidth).fillMaxHeight(), anchorL, scope))
            MeterBarMini(chR, lblR, meterAnchor(Modifier.width(meterWidth).fillMaxHeight(), anchorR, scope))
        }
        if (showPhase) {
            Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // The label here is fixed to "Phase" rather than a parameter; for example, an 88dp
                // group gives a 53dp by 15dp phase view.
                PhaseSectionMiniView(chL, groupWidth - 35.dp, 15.dp, "Phase")
            }
        }
    }
}
