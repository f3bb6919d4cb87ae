/*
 * Lays out the goniometer screen: a control row and a 520dp goniometer on the left, and to its
 * right either two VU meters with a phase slot or a large LED pair, chosen by the stored scope
 * mode. The stereo source in AppPreferences picks the channel indices read from MeterSerialComm
 * and the label pair. Choosing a source in the picker stores it and sends the pair's first index
 * to MeterUDPClient. Effects resend that index when the view appears and whenever the source
 * changes. setScopeMode keeps the meter labels in step with the mode, using a remembered slot to
 * restore the labels that were set before VU was entered.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Slot width and pair gap for the large LED pair group */
private val kSlot    = 110.dp
/**
 * The gap is negative, and it is passed to LargePairGroup as its spacing, together with kSlot as
 * the meter width, only in the non-VU branch.
 */
private val kPairGap = (-10).dp

@Composable
fun GonioMetersContainerView(
    modifier: Modifier = Modifier,
    scope: MeterAnchorScope? = null,
) {
    val prefs    = AppPreferences.shared
    val channels = MeterSerialComm.channels
    // This is remembered per composition, so it is lost when the view leaves composition. After
    // that, leaving VU restores DBFS instead of the labels that were set before.
    val savedLabels = remember { mutableStateOf<MeterSLabels?>(null) }
    val mode     = prefs.gonioScopeMode

    // The same value goes to both groups, as the phase slot height in VU mode and as the spare
    // height in LED mode, so one setting sizes the slot either way.
    val phaseSlotHeight = if (prefs.showPhaseMeter) 50.dp else 8.dp

    // Offset only moves where the row is drawn. It does not change layout, so the controls appear
    // 10dp higher without shrinking the space the weighted spacers share.
    val controlsOffsetY = (-10).dp

    // Map stereo source to channel pair (0-based)
    val channelPair = prefs.meterStereoSource.channelSource.firstOrNull() ?: (0 to 1)
    val leftIdx = channelPair.first
    val rightIdx = channelPair.second

    // Display labels for the selected stereo pair
    val stereoLabels = MeterMode.Stereo.channelLabels
    // The label index comes from the source's position in the enum entries, clamped to the label
    // list. For example, with 4 label pairs, a source at position 5 uses index 3, which is the
    // last pair.
    val labelIdx = MeterStereoSource.entries.indexOf(prefs.meterStereoSource).coerceIn(0, stereoLabels.size - 1)
    val pairLabels = stereoLabels.getOrElse(labelIdx) { "St${it * 2 + 1}" to "St${it * 2 + 2}" }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer and the one after the goniometer take equal weight, so they split
                // the spare height and centre the controls and the goniometer vertically.
                Spacer(Modifier.weight(1f))

                Row(
                    modifier = Modifier
                        .offset(y = controlsOffsetY)
                        .padding(bottom = 1.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ScopeModeToggle(
                        mode = mode,
                        onChange = { setScopeMode(it, prefs, savedLabels) },
                    )
                    // The callback stores the source first, then bumps labelVersion, then sends
                    // the new pair's first index, or 0 if the source has no pairs. Picking the
                    // already-selected item still runs all three steps.
                    StereoPairPicker(
                        selection = prefs.meterStereoSource,
                        onChange = { new ->
                            prefs.meterStereoSource = new
                            prefs.labelVersion++
                            val newSrc = new.channelSource.firstOrNull()
                            MeterUDPClient.shared.setGoniometerPair(newSrc?.first ?: 0)
                        },
                    )
                }

                GoniometerView(
                    lLabel       = pairLabels.first,
                    rLabel       = pairLabels.second,
                    modifier     = Modifier.size(520.dp).padding(top = 2.dp),
                    scope        = scope,
                )
                Spacer(Modifier.weight(1f))
            }

            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The VU and LED branches read the same two channels and the same labels. They
                // differ only in the meter group and the phase slot layout.
                if (mode == GonioScopeMode.VU) {
                    // getOrElse means a pair index past the end of the channel list draws a
                    // default ChannelData instead of throwing.
                    val left  = channels.getOrElse(leftIdx) { ChannelData() }
                    val right = channels.getOrElse(rightIdx) { ChannelData() }
                    GonioVuGroup(left, right, pairLabels.first, pairLabels.second, phaseSlotHeight, prefs.showPhaseMeter)
                } else {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(30.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val left  = channels.getOrElse(leftIdx) { ChannelData() }
                            val right = channels.getOrElse(rightIdx) { ChannelData() }
                            // In LED mode the phase label is passed as a fixed "Phase" string, and
                            // showPhase follows the preference directly.
                            LargePairGroup(
                                chL     = left,
                                chR     = right,
                                lblL    = pairLabels.first,
                                lblR    = pairLabels.second,
                                meterWidth = kSlot,
                                spacing = kPairGap,
                                spare   = phaseSlotHeight,
                                phaseLabel = "Phase",
                                showPhase = prefs.showPhaseMeter,
                            )
                        }
                    }
                }
            }
        }
    }

    // Seed UDP pair on appear
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the view enters composition. On that first pass
        // it sends the same index as the effect below, because leftIdx also comes from the first
        // channel pair.
        MeterUDPClient.shared.setGoniometerPair(leftIdx)
    }
    // React to pair change
    LaunchedEffect(prefs.meterStereoSource) {
        val src = prefs.meterStereoSource.channelSource.firstOrNull()
        MeterUDPClient.shared.setGoniometerPair(src?.first ?: 0)
    }
}

// Mode switch + saved-labels bookkeeping. Switching INTO VU forces SLabels = VU (and remembers prior);
// switching OUT OF VU restores the captured prior SLabels (or DBFS as fallback).
private fun setScopeMode(
    newMode: GonioScopeMode,
    prefs:   AppPreferences,
    savedLabels: MutableState<MeterSLabels?>,
) {
    // Re-selecting the current mode returns before touching anything, so a repeated tap cannot
    // overwrite the remembered labels or clear the saved labels.
    if (newMode == prefs.gonioScopeMode) return
    if (newMode == GonioScopeMode.VU) {
        // The prior labels are captured only when none are saved yet, so entering VU twice
        // without leaving keeps the first remembered value rather than VU itself.
        if (savedLabels.value == null) savedLabels.value = prefs.meterSlabels
        // VU labels are forced only after the prior labels are captured above. Reversing the order
        // would save VU itself as the value to restore.
        if (prefs.meterSlabels != MeterSLabels.VU) prefs.meterSlabels = MeterSLabels.VU
    } else {
        // Leaving VU with nothing remembered falls back to DBFS; saved labels are then cleared so the
        // next entry into VU captures fresh labels.
        val stash = savedLabels.value ?: MeterSLabels.DBFS
        if (prefs.meterSlabels != stash) prefs.meterSlabels = stash
        savedLabels.value = null
    }
    // The constraints run after the labels have settled and before the mode is stored, so they see
    // the final label choice for the new mode.
    prefs.applyMeterLabelsConstraints()
    prefs.setGonioScope(newMode)
}

/** Tap-to-toggle pill with both labels always visible — selected is bright, unselected dim. */
@Composable
private fun ScopeModeToggle(
    mode: GonioScopeMode,
    onChange: (GonioScopeMode) -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Gray.copy(alpha = 0.15f))
            .clickable { onChange(if (mode == GonioScopeMode.VU) GonioScopeMode.LED else GonioScopeMode.VU) }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Labels are drawn in enum order. Only the entry equal to the current mode is white, and
        // every other entry is gray.
        GonioScopeMode.entries.forEach { m ->
            Text(
                text = m.title,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = if (mode == m) Color.White else Color.Gray,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun StereoPairPicker(
    selection: MeterStereoSource,
    onChange: (MeterStereoSource) -> Unit,
) {
    // The menu starts closed each time the picker enters composition. It opens only from the row's
    // click and closes on dismiss or after a selection.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(start = 10.dp), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable { expanded.value = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = selection.rawValue,
                color = Color.White,
                fontSize = 16.sp,
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.7f),
            )
        }
        // The menu sits in the same Box as the row, so it opens anchored at the row's top-start.
        // Each item reports its source through onChange before closing the menu.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            MeterStereoSource.entries.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.rawValue) },
                    onClick = {
                        onChange(item)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

@Composable
private fun GonioVuGroup(
    left: ChannelData,
    right: ChannelData,
    leftLabel: String,
    rightLabel: String,
    phaseSlotHeight: Dp,
    showPhaseMeter: Boolean,
) {
    // The phase slot keeps the same height whether or not the phase meter is shown.
    val verticalGap = (-7).dp

    // The weighted spacers at the top and bottom share the leftover height equally. The fixed 60dp
    // spacer shifts the meters and phase slot below centre. Each child is also separated by the
    // 30dp spacing.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(60.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both meters get the same weight, so they split the row width equally after the 5dp
            // gaps and the trailing 5dp spacer.
            VUMeterView(
                channelData = left,
                channelLabel = leftLabel,
                modifier = Modifier.weight(0.8f),
            )
            VUMeterView(
                channelData = right,
                channelLabel = rightLabel,
                modifier = Modifier.weight(0.8f),
            )
            Spacer(Modifier.width(5.dp))
        }

        if (showPhaseMeter) {
            // The slot column is 35dp taller than the phase slot. With the meter shown,
            // phaseSlotHeight is 50dp, giving an 85dp column that holds a 50dp box drawn 7dp
            // higher.
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .height(35.dp + phaseSlotHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(phaseSlotHeight)
                        .offset(y = verticalGap),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The phase section receives only the left channel. Its 200dp argument matches
                    // the width of the slot column around it.
                    PhaseSectionView(
                        left,
                        200.dp,
                        18.dp,
                        "Phase"
                    )
                }
            }
        } else {
            // Slot region: reserve the same height so the Column’s vertical centring matches
            // when showPhase is toggled.
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .height(35.dp + phaseSlotHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This empty box reproduces the size and offset of the shown slot, so the layout
                // reserves its space without drawing anything.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(phaseSlotHeight)
                        .offset(y = verticalGap),
                )
            }
        }


        Spacer(Modifier.weight(1f))
    }
}
