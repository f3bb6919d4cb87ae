/*
 * Lists three drawing modes by integer code; next cycles OFF, LINE, FILL and back to OFF, and
 * fromRawValue maps unknown codes to FILL.
 */
package com.bravirix.meter

enum class DrawMode(val rawValue: Int) {
    OFF(0), LINE(1), FILL(2);

    val label: String get() = when (this) {
        OFF -> "off"
        LINE -> "line"
        FILL -> "fill"
    }

    val next: DrawMode get() = entries.first { it.rawValue == (rawValue + 1) % entries.size }

    companion object {
        fun fromRawValue(v: Int): DrawMode = entries.firstOrNull { it.rawValue == v } ?: FILL
    }
}
