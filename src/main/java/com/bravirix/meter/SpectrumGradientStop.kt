/*
 * Holds one gradient stop: its position, its color and a unique id.
 */
package com.bravirix.meter

import androidx.compose.ui.graphics.Color
import java.util.UUID

data class SpectrumGradientStop(
    val id: UUID = UUID.randomUUID(),
    val position: Float,
    val color: Color
)
