package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The meter area: one view per meter style, and within LED and Vector one per meter mode. It also
 * runs the matching constraint handler and saves the settings whenever style, mode, scale, option
 * or loudness change, wherever the change came from.
 */
@Composable
fun MeterView(modifier: Modifier) {
    val prefs = AppPreferences.shared

    LaunchedEffect(prefs.meterStyle, prefs.meterMode, prefs.meterSlabels, prefs.meterOption, prefs.showLoudness) {
        // Each handler does nothing unless its own value changed. Spectrum and histogram are
        // reached by swipe and keep previousMeterStyle as the style to return to, so the style
        // handler runs only for the meter styles.
        if (prefs.meterStyle != MeterStyle.SPECTRO && prefs.meterStyle != MeterStyle.HISTO) {
            prefs.applyMeterStyleConstraints()
        }
        prefs.applyMeterModeConstraints()
        prefs.applyMeterLabelsConstraints()
        prefs.applyMeterOptionConstraints()
        prefs.applyLoudnessOptionsConstraints()
        prefs.saveSettings()
    }

    Box(modifier = modifier) {
        when (prefs.meterStyle) {
            MeterStyle.CLASSIC -> LedMeterView(Modifier.fillMaxSize())
            MeterStyle.MODERN -> VectorMeterView(Modifier.fillMaxSize())
            MeterStyle.VU -> MeterScaleLabelHost(modifier = Modifier.fillMaxSize()) { scope ->
                GonioMetersContainerView(modifier = Modifier.fillMaxSize(), scope = scope)
            }
            MeterStyle.SPECTRO -> SpectrumGateView(modifier = Modifier.fillMaxSize())
            MeterStyle.HISTO -> HistogramView(modifier = Modifier.fillMaxSize())
        }
    }
}

/** LED style: the surround bank for the surround and Atmos modes, single columns otherwise. */
@Composable
private fun LedMeterView(modifier: Modifier) {
    val prefs = AppPreferences.shared
    val mode = prefs.meterMode
    when (mode) {
        MeterMode.Surround, MeterMode.Surround7, MeterMode.Atmos, MeterMode.Atmos9 ->
            ClassicSurroundMeterBank(modifier = modifier)
        else -> MeterScaleLabelHost(modifier = modifier) { scope ->
            LedColumns(mode, prefs, scope)
        }
    }
}

/**
 * One column per entry of [MeterMode.channelLabels], channels taken in order: a pair view for a
 * left/right entry, a mono view where the right label is empty. Each bar is anchored by its
 * channel index.
 */
@Composable
private fun LedColumns(mode: MeterMode, prefs: AppPreferences, scope: MeterAnchorScope) {
    val channels = MeterSerialComm.channels
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        var ch = 0
        for ((left, right) in mode.channelLabels) {
            // PreMix names its channels after the user's channel labels.
            val labelL = if (mode == MeterMode.Mix) prefs.label(ch) else left
            if (right.isEmpty()) {
                ChannelMonoView(
                    left = channels[ch],
                    labelTitle = labelL,
                    modifier = Modifier.weight(1f, fill = false).fillMaxHeight(),
                    anchorId = ch,
                    anchorScope = scope,
                )
                ch += 1
            } else {
                val labelR = if (mode == MeterMode.Mix) prefs.label(ch + 1) else right
                ChannelPairView(
                    left = channels[ch],
                    right = channels[ch + 1],
                    labelTitleL = labelL,
                    labelTitleR = labelR,
                    modifier = Modifier.weight(1f, fill = false).fillMaxHeight(),
                    anchorL = ch,
                    anchorR = ch + 1,
                    scope = scope,
                )
                ch += 2
            }
        }
    }
}

/** Vector style: the surround vector view with the meter bank of the mode beside it. */
@Composable
private fun VectorMeterView(modifier: Modifier) {
    val prefs = AppPreferences.shared
    MeterScaleLabelHost(modifier = modifier) { scope ->
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            val vector = Modifier.weight(1f).fillMaxHeight()
            val bank = Modifier.weight(1f).fillMaxHeight()
            when (prefs.meterMode) {
                MeterMode.Surround7 -> {
                    SurroundVectorViewGeneric(VectorLayoutMode.SURROUND7_1, vector, scope)
                    Surround7MeterBank(bank, scope)
                }
                MeterMode.Atmos -> {
                    SurroundVectorViewGeneric(VectorLayoutMode.ATMOS, vector, scope)
                    AtmosMiniMeterBank(bank, scope)
                }
                MeterMode.Atmos9 -> {
                    SurroundVectorViewGenericAtmos9(vector, scope)
                    AtmosMiniMeterBank(bank, scope)
                }
                else -> {
                    SurroundVectorViewGeneric(VectorLayoutMode.SURROUND5_1, vector, scope)
                    Surround5MeterBank(bank, scope)
                }
            }
        }
    }
}
