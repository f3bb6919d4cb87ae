/*
 * Meter reading choices stored as raw strings, with fromRawValue returning null for unrecognised
 * text.
 */
package com.bravirix.meter

enum class MeterOption(val rawValue: String) {
    ALL("Peak+Average"),
    PEAK("Peak"),
    AVERAGE("Average");

    companion object {
        fun fromRawValue(v: String): MeterOption? = entries.find { it.rawValue == v }
    }
}
