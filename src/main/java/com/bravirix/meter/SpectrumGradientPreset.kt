/*
 * Defines four fixed color-gradient presets for a spectrum display, each keyed by a display
 * string. Each preset returns its color stops, and verticalBrush turns those stops into a
 * bottom-to-top Compose brush. fromRawValue maps a stored string back to a preset and returns null
 * when no preset matches. Each call rebuilds the stops and the brush.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

enum class SpectrumGradientPreset(val rawValue: String) {
    FIRE("Fire"),
    OCEAN("Ocean"),
    CLASSIC("Classic"),
    MATRIX("Matrix");

    val label: String get() = rawValue

    // Gradient runs from the bottom edge (first stop) up to the top (last stop).
    fun verticalBrush(): Brush {
        // Pairs each stop's position with its color, because linearGradient takes its stops as
        // position-to-color pairs. The array is spread into the vararg below.
        val stopPairs = stops.map { it.position to it.color }.toTypedArray()
        // In Compose, an infinite start y resolves to the bottom of the drawing area. So position
        // 0 is drawn at the bottom and position 1 at the top.
        return Brush.linearGradient(
            colorStops = *stopPairs,
            start = Offset(0f, Float.POSITIVE_INFINITY),
            end = Offset(0f, 0f)
        )
    }

    /**
     * Each read builds a new list, and every stop gets a new random id. Two reads of the same
     * preset's stops are therefore not equal as data objects.
     */
    val stops: List<SpectrumGradientStop>
        get() {
            return when (this) {
                FIRE -> listOf(
                    SpectrumGradientStop(position = 0.0f, color = Color(0.1f, 0f, 0f)),
                    SpectrumGradientStop(position = 0.3f, color = Color(0.8f, 0f, 0f)),
                    SpectrumGradientStop(position = 0.6f, color = Color(1f, 0.5f, 0f)),
                    SpectrumGradientStop(position = 1.0f, color = Color(1f, 1f, 0.5f))
                )
                OCEAN -> listOf(
                    SpectrumGradientStop(position = 0.0f, color = Color(0f, 0f, 0.3f)),
                    SpectrumGradientStop(position = 0.3f, color = Color(0f, 0.3f, 0.8f)),
                    SpectrumGradientStop(position = 0.7f, color = Color(0f, 0.8f, 0.8f)),
                    SpectrumGradientStop(position = 1.0f, color = Color(0.5f, 1f, 1f))
                )
                CLASSIC -> listOf(
                    SpectrumGradientStop(position = 0.0f, color = Color(0.1f, 0.1f, 0.1f)),
                    SpectrumGradientStop(position = 0.5f, color = Color(0.4f, 0.4f, 0.4f)),
                    SpectrumGradientStop(position = 1.0f, color = Color(0.9f, 0.9f, 0.9f))
                )
                MATRIX -> listOf(
                    SpectrumGradientStop(position = 0.0f, color = Color(0f, 0.1f, 0f)),
                    SpectrumGradientStop(position = 0.5f, color = Color(0f, 0.6f, 0f)),
                    SpectrumGradientStop(position = 1.0f, color = Color(0.5f, 1f, 0.5f))
                )
            }
        }

    companion object {
        fun fromRawValue(v: String): SpectrumGradientPreset? {
            // Matches the raw value exactly and case-sensitively. For example, "Fire" returns
            // FIRE, while "fire" or an unknown string returns null.
            return entries.firstOrNull { it.rawValue == v }
        }
    }
}
