/*
 * Fixes plot bounds and level range, so each call maps a LUFS value through lufsToY.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

internal class HistogramCanvasLufsToY(
    private val plot: Rect,
    private val yMax: Double,
    private val yMin: Double
) : (Double) -> Float {
    override fun invoke(lufs: Double): Float = lufsToY(plot, yMax, yMin, lufs)
}
