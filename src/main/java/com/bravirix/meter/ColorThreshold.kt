package com.bravirix.meter

import androidx.compose.ui.graphics.Color

/**
 * Pairs a level in dB with the color used from that level upward.
 */
data class ColorThreshold(
    val thresholdDb: Double,
    val color: Color,
    // Optional caption for the band; the threshold tables pass none.
    val label: String? = null
)
