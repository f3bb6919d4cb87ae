package com.bravirix.meter

import kotlin.math.exp
import kotlin.math.ln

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
        LoudnessTarget(value = -9.0, label = "Streaming (loud) -9"),
        LoudnessTarget(value = -14.0, label = "Streaming -14"),
        LoudnessTarget(value = -16.0, label = "Podcast -16"),
        LoudnessTarget(value = -18.0, label = "EBU R128 Music -18"),
        LoudnessTarget(value = -23.0, label = "EBU R128 -23"),
        LoudnessTarget(value = -24.0, label = "ATSC A/85 -24"),
        LoudnessTarget(value = -27.0, label = "NETFLIX -27")
    )
}
