/*
 * Lays out a two-row bank of small paired level meters for the Atmos format chosen in
 * AppPreferences. rowGroups maps the format and row index to channel pairs. AtmosMiniMeterBank
 * measures each row's width to center it and splits the height between the rows. miniRowView
 * spaces the groups, and miniGroupView draws each pair with an optional phase section below it.
 * Settings and channel data are read from AppPreferences.shared and MeterSerialComm.channels on
 * each composition.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val slotW = 64.dp; private val pairOverlap = 0.dp; private val gapWide = 25.dp; private val gapTight = 2.dp
/**
 * A pair is two slots, so with no overlap miniPairW is 64*2 - 0 = 128dp.
 */
private val miniPairW = slotW * 2 - pairOverlap
private val miniPhaseBarH = 10.dp; private val miniPhaseTextH = 14.dp
/**
 * Reserves 14 + 4 + 10 + 4 = 32dp under a pair for the phase label, bar and margins.
 */
private val miniPhaseH = miniPhaseTextH + 4.dp + miniPhaseBarH + 4.dp
/**
 * Rows with more than three groups get the 2dp gap so that four 128dp pairs fit; three or fewer
 * groups get 25dp.
 */
private fun miniGapFor(c: Int) = if (c > 3) gapTight else gapWide
/**
 * Three groups give 128*3 + 25*2 = 434dp; four give 128*4 + 2*3 = 518dp.
 */
private fun miniRowWidth(gs: List<MiniGroup>): Dp = miniPairW * gs.size + miniGapFor(gs.size) * (gs.size - 1)
/**
 * Returns pairs only for rows 0 and 1; any other row, or a format not listed, gives an empty list.
 * Only the (2,3) pair ties its right meter's visibility to hasLFE; every other pair shows both
 * meters.
 */
private fun rowGroups(row: Int, fmt: AtmosFormat): List<MiniGroup> {
    val showLfe = fmt.hasLFE
    return when (fmt) {
        AtmosFormat.F702, AtmosFormat.F712 -> if (row == 0) listOf(MiniGroup(0,1,true),MiniGroup(2,3,showLfe)) else if (row == 1) listOf(MiniGroup(4,5,true),MiniGroup(6,7,true),MiniGroup(10,11,true)) else emptyList()
        AtmosFormat.F704, AtmosFormat.F714 -> if (row == 0) listOf(MiniGroup(0,1,true),MiniGroup(2,3,showLfe),MiniGroup(4,5,true)) else if (row == 1) listOf(MiniGroup(6,7,true),MiniGroup(10,11,true),MiniGroup(14,15,true)) else emptyList()
        AtmosFormat.F904, AtmosFormat.F914 -> if (row == 0) listOf(MiniGroup(0,1,true),MiniGroup(2,3,showLfe),MiniGroup(8,9,true)) else if (row == 1) listOf(MiniGroup(4,5,true),MiniGroup(6,7,true),MiniGroup(10,11,true),MiniGroup(14,15,true)) else emptyList()
        AtmosFormat.F906, AtmosFormat.F916 -> if (row == 0) listOf(MiniGroup(0,1,true),MiniGroup(2,3,showLfe),MiniGroup(8,9,true),MiniGroup(4,5,true)) else if (row == 1) listOf(MiniGroup(6,7,true),MiniGroup(10,11,true),MiniGroup(12,13,true),MiniGroup(14,15,true)) else emptyList()
        else -> emptyList()
    }
}

@Composable
fun AtmosMiniMeterBank(
    modifier: Modifier = Modifier,
    scope: MeterAnchorScope? = null,
) {
    val sh = AppPreferences.shared
    val rows = listOf(rowGroups(0, sh.atmosFormat), rowGroups(1, sh.atmosFormat))
    BoxWithConstraints(modifier.fillMaxSize().offset(y = (-5).dp)) {
        val gap0 = miniGapFor(rows[0].size); val gap1 = miniGapFor(rows[1].size)
        // Left padding centers each row. In a 600dp-wide box, a 434dp row gets (600-434)/2 = 83dp;
        // a row wider than the box is clamped to 0 and starts at the left edge.
        val lp0 = maxOf(0.dp, (maxWidth - miniRowWidth(rows[0])) / 2)
        val lp1 = maxOf(0.dp, (maxWidth - miniRowWidth(rows[1])) / 2)
        val spacing = if (sh.showLoudness) 2.dp else 5.dp
        // Both rows share the height left after one spacing gap, e.g. 300dp with 5dp spacing gives
        // 147.5dp each.
        val rowH = (maxHeight - spacing) / 2
        val phaseH = if (sh.showPhaseMeter) miniPhaseH else 0.dp

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) {
            miniRowView(rows[0], lp0, gap0, rowH, phaseH, scope)
            miniRowView(rows[1], lp1, gap1, rowH, phaseH, scope)
        }
    }
}

@Composable
private fun miniRowView(groups: List<MiniGroup>, leadingPad: Dp, gap: Dp, rowH: Dp, phaseH: Dp, scope: MeterAnchorScope?) {
    // spacedBy cannot take a negative gap, so spacing drops to zero. Each group is instead shifted
    // left by gap*i through offsetX, which makes later groups overlap earlier ones.
    val spacingMod = if (gap >= 0.dp) Arrangement.spacedBy(gap) else Arrangement.spacedBy(0.dp)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = spacingMod, modifier = Modifier.height(rowH).padding(start = leadingPad)) {
        groups.forEachIndexed { i, g ->
            miniGroupView(g, rowH, phaseH, offsetX = if (gap < 0.dp) gap * i else 0.dp, scope)
        }
    }
}

@Composable
private fun miniGroupView(group: MiniGroup, rowH: Dp, phaseH: Dp, offsetX: Dp, scope: MeterAnchorScope?) {
    val sh = AppPreferences.shared
    val ch = MeterSerialComm.channels
    val isCenterGroup = group.leftCh == 2
    // When the right meter is hidden, except in F702, the inner row is widened by 35dp. The left
    // meter then gets 35dp start padding inside its 64dp slot.
    val gOffset = if (!group.showRight && sh.atmosFormat != AtmosFormat.F702) 35.dp else 0.dp
    // Channel indices past the end of the channel list are skipped rather than indexed, so a short
    // list renders partial groups.
    val hasL = group.leftCh < ch.size

    // The left channel index and scope are passed to meterAnchor for the whole group column.
    Column(Modifier.height(rowH).width(miniPairW).offset(x = offsetX).meterAnchor(group.leftCh, scope), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.weight(1f).width(miniPairW + gOffset), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (hasL) MeterBarMini(ch[group.leftCh], sh.shortLabel(group.leftCh), Modifier.width(slotW).fillMaxHeight().padding(start = gOffset))
            if (group.rightCh < ch.size) {
                // A hidden right meter is drawn at zero alpha rather than removed, so it still
                // takes up its slot.
                MeterBarMini(ch[group.rightCh], sh.shortLabel(group.rightCh), Modifier.width(slotW).fillMaxHeight().offset(x = if (hasL) -pairOverlap else 0.dp).alpha(if (group.showRight) 1f else 0f))
            }
        }
        // No phase section is drawn when the left channel is missing.
        if (sh.showPhaseMeter && group.leftCh < ch.size) {
            if (isCenterGroup) {
                // Invisible placeholder that keeps this group's height in line with the phase meters
                Box(Modifier.width(slotW).height(phaseH), contentAlignment = Alignment.TopStart) { Text("Phase", fontSize = (sh.textSize - 8.0).sp, color = Color.Transparent, modifier = Modifier.padding(bottom = 1.dp)) }
            } else {
                // The phase bar is min(100, 128-8) = 100dp wide and is driven by the left channel
                // alone.
                Box(Modifier.width(miniPairW).height(phaseH), contentAlignment = Alignment.TopCenter) { PhaseSectionMiniView(ch[group.leftCh], minOf(100.dp, miniPairW - 8.dp), miniPhaseBarH, "Phase") }
            }
        }
    }
}
