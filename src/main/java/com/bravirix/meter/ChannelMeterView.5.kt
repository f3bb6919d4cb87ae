package com.bravirix.meter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
fun PhaseBarDummy(modifier: Modifier = Modifier) {
    // Draws nothing. It only takes up whatever space the caller's modifier gives it.
    Box(modifier = modifier)
}

@Composable
fun PhaseSectionView(channel: ChannelData, width: Dp, height: Dp, staticLabel: String) {
    val shared = AppPreferences.shared
    Column {
        // Phase 0..255 shown as 0..180 degrees in 15 degree steps
        val text = if (shared.showPhaseMeterText) "${Math.round(channel.phase / 255.0 * 180 / 15) * 15}°" else staticLabel

        Text(
            text = text,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 2.dp)
                .align(Alignment.CenterHorizontally),
            color = Color.White
        )
        PhaseBar(
            phase = channel.phase,
            modifier = Modifier
                .width(width)
                .height(height)
                .padding(top = 2.dp, bottom = 8.dp)
        )
    }
}

@Composable
fun PhaseSectionViewM(channel: ChannelData, width: Dp, height: Dp, staticLabel: String) {
    val shared = AppPreferences.shared
    // Stereo gives 2 dp top and 1 dp bottom padding around the bar. Mono gives -2 dp, which the
    // clamps below turn into 0 dp on both sides.
    val offset = if (shared.meterMode.isStereo) 2.dp else (-2).dp
    Column {
        // Same rounding as PhaseSectionView: phase 128 gives 128/255*180 = 90.35, then 90.35/15 =
        // 6.02, which rounds to 6 and displays as 90°.
        val text = if (shared.showPhaseMeterText) "${Math.round(channel.phase / 255.0 * 180 / 15) * 15}°" else staticLabel

        Text(
            text = text,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 2.dp)
                .align(Alignment.CenterHorizontally),
            color = Color.White
        )
        // Height stays fixed, so in mono the bar's drawable area grows by the padding the stereo
        // layout would have used.
        PhaseBar(
            phase = channel.phase,
            modifier = Modifier
                .width(width)
                .height(height)
                .padding(top = offset.coerceAtLeast(0.dp), bottom = (offset - 1.dp).coerceAtLeast(0.dp))
        )
    }
}

@Composable
fun PhaseSectionViewAt(channel: ChannelData, width: Dp, height: Dp, staticLabel: String, unit : TextUnit? = null) {
    val shared = AppPreferences.shared
    Column {
        val text = if (shared.showPhaseMeterText) "${Math.round(channel.phase / 255.0 * 180 / 15) * 15}°" else staticLabel

        Text(
            text = text,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 2.dp)
                .align(Alignment.CenterHorizontally),
            color = Color.White,
            fontSize = unit ?: TextUnit.Unspecified
        )
        PhaseBar(
            phase = channel.phase,
            modifier = Modifier
                .width(width)
                .height(height)
                .padding(top = 0.dp, bottom = 3.dp)
        )
    }
}
