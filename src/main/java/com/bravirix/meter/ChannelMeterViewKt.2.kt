package com.bravirix.meter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TitleLabel(labelTitle: String) {
    // The label is drawn only when channel names are enabled in preferences. Otherwise nothing is
    // emitted and the label takes no space.
    if (AppPreferences.shared.showChaName) {
        VerticalText(
            text = labelTitle,
            fontSize = 27.sp,
            color = Color.White.copy(alpha = 0.20f)
        )
    }
}

/**
 * Anchors default to -1 with a null scope, which lets the pair be drawn without registering either
 * bar.
 */
@Composable
fun ChannelPairView(
    left: ChannelData,
    right: ChannelData,
    labelTitleL: String,
    labelTitleR: String,
    modifier: Modifier = Modifier,
    anchorL: Int = -1,
    anchorR: Int = -1,
    scope: MeterAnchorScope? = null
) {
    val prefs = AppPreferences.shared

    Column(modifier = modifier) {
        // Meters
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = 2.dp)
        ) {
            // Both bars share the remaining column height through the row's weight, so the phase
            // section, when shown, takes its 18 dp out of the meters' height.
            MeterBar(
                data = left, label = labelTitleL,
                modifier = Modifier
                    .width(110.dp)
                    .fillMaxHeight()
                    .meterAnchor(anchorL, scope)
            )
            MeterBar(
                data = right, label = labelTitleR,
                modifier = Modifier
                    .width(110.dp)
                    .fillMaxHeight()
                    .meterAnchor(anchorR, scope)
            )
        }
        // Phase meter — only if enabled
        if (prefs.showPhaseMeter) {
            // Centred in the column, so the 180 dp phase section sits under the 220 dp pair of
            // meter bars with 20 dp to spare on each side.
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.TopStart
            ) {
                // Position just below the meters within the same column
                PhaseSectionView(
                    data = left,
                    width = 180.dp,
                    height = 18.dp,
                    label = "Phase"
                )
            }
        }
    }
}
