/*
 * Carries nullable RMS, peak and peak-hold segment indices with normalized RMS.
 */
package com.bravirix.meter

internal data class LevelInfo(
    val rmsSegment: Int?,
    val peakSegment: Int?,
    val peakHoldSegment: Int?,
    val rmsNormalized: Double,
    val isVU: Boolean
)
