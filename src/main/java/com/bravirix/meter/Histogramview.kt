package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.exp
import kotlin.math.ln

/**
 * Held as top-level values so every use receives the same lambda instance instead of one allocated
 * on each recomposition.
 */
private val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White.copy(alpha = 0.8f))
}

private val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = "Clear", tint = Color.Red.copy(alpha = 0.85f))
}

/**
 * Border is drawn before the clip so its ring stays whole, and background follows clip so the gray
 * fill is cut to the 20dp circle.
 */
private val sliderThumb: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(20.dp)
            .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape)
            .clip(CircleShape)
            .background(Color.Gray)
    )
}

private val customText: @Composable () -> Unit = {
    Text("Custom…")
}

/**
 * Declared with a RowScope receiver so it fits content slots that expect RowScope, such as
 * Button's.
 */
private val saveSettingsText: @Composable RowScope.() -> Unit = {
    Text("Save Settings", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
}

private val customTargetText: @Composable () -> Unit = {
    Text("Custom Target")
}

/**
 * Uses the Unicode minus sign rather than a hyphen so it matches the width of the plus sign.
 */
private val minusText: @Composable () -> Unit = {
    Text("−")
}

private val plusText: @Composable () -> Unit = {
    Text("+")
}

private val exampleHint: @Composable () -> Unit = {
    Text("e.g. My Platform -21")
}

private val saveText: (@Composable RowScope.() -> Unit) = {
    Text("Save")
}

private val removeText: (@Composable RowScope.() -> Unit) = {
    Text("Remove", color = Color.Red)
}

private val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

object HistogramView {
    const val K_SLIDER_MIN: Double = 60.0
    const val K_SLIDER_MAX: Double = 5400.0
    const val K_ADAPTIVE_MAX_SPAN_SEC: Double = 2.0 * 3600.0
    const val K_SPAN_MIN: Int = 5
    const val K_SPAN_MAX: Int = 24

    /**
     * Maps slider 0..1 logarithmically onto 60..5400 seconds; 0 gives 60, 0.5 gives about 569, 1
     * gives 5400.
     */
    fun sliderToSec(s: Double): Double = exp(s * ln(K_SLIDER_MAX / K_SLIDER_MIN) + ln(K_SLIDER_MIN))
    /**
     * Inverse of sliderToSec; 600 seconds gives about 0.51. The sec value must be positive.
     */
    fun secToSlider(sec: Double): Double = ln(sec / K_SLIDER_MIN) / ln(K_SLIDER_MAX / K_SLIDER_MIN)

    /**
     * Preset integrated-loudness targets, ordered from loudest to quietest.
     */
    val builtInTargets = listOf(
        LoudnessTarget(lufs = -9.0, label = "Streaming (loud) -9"),
        LoudnessTarget(lufs = -14.0, label = "Streaming -14"),
        LoudnessTarget(lufs = -16.0, label = "Podcast -16"),
        LoudnessTarget(lufs = -18.0, label = "EBU R128 Music -18"),
        LoudnessTarget(lufs = -23.0, label = "EBU R128 -23"),
        LoudnessTarget(lufs = -24.0, label = "ATSC A/85 -24"),
        LoudnessTarget(lufs = -27.0, label = "NETFLIX -27")
    )
}
