package com.bravirix.meter

import androidx.compose.ui.geometry.Offset

/**
 * Data for showing the value under the cursor on hover (frequency and level at position).
 */
internal data class HoverInfo(
    val frequency: Float,
    val level: Float,
    val position: Offset
)
