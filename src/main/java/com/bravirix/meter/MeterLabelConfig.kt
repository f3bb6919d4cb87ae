/*
 * Holds label ids and an x offset. yPosition maps height to y and defaults to the midpoint.
 */
package com.bravirix.meter

data class MeterLabelConfig(
    val ids: List<Int>,
    val xOffset: Float = 0f,
    val yPosition: (Float) -> Float = { h -> h / 2f }
)
