/*
 * Pairs a loudness target in LUFS with its display label.
 */
package com.bravirix.meter

data class LoudnessTarget(
    val lufs: Double,
    val label: String
)
