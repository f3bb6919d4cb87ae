/*
 * Names four surround formats and derives each one's LFE presence, seven-channel flag and meter
 * mode.
 */
package com.bravirix.meter

enum class SurroundFormat(val rawValue: String) {
    F50("5.0"),
    F51("5.1"),
    F70("7.0"),
    F71("7.1");

    val hasLFE:   Boolean get() = this == F51 || this == F71
    val is7ch:    Boolean get() = this == F70 || this == F71
    val meterMode: MeterMode get() = if (is7ch) MeterMode.Surround7 else MeterMode.Surround

    companion object {
        /**
         * Only an exact match is found, so an unknown string gives null.
         */
        fun fromRawValue(v: String) = entries.firstOrNull { it.rawValue == v }
    }
}
