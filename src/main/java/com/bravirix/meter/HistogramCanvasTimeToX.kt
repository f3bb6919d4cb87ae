/*
 * Fixes plot, view start and window length, so each call maps a time to x through timeToX.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

internal class HistogramCanvasTimeToX(
    private val plot: Rect,
    private val viewMinTime: Double,
    private val windowSec: Double
) : (Double) -> Float {
    override fun invoke(t: Double): Float = timeToX(plot, viewMinTime, windowSec, t)
}
