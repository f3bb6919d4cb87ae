/*
 * Lists the preference sections, each carrying one display string that serves as both its label
 * and its lookup key. Whether a section is visible is read live from the shared meter client each
 * time.
 */
package com.bravirix.meter

enum class PrefsSection(val rawValue: String) {
    DISPLAY("Display"),
    PEAK_HOLD("Peak & Scale"),
    LOUDNESS("Loudness"),
    METER_STYLE("Meter Style"),
    SPECTRUM("Spectrum"),
    CONNECTION("Connection"),
    PRESET("User Presets"),
    UTIL("Util"),
    HELP("Help");

    val label: String get() = rawValue

    // Loudness and spectrum sections are hidden when connected to a hardware meter
    val isVisible: Boolean
        get() = when (this) {
            LOUDNESS, SPECTRUM -> !MeterUDPClient.shared.isHardwareMeter
            else               -> true
        }

    companion object {
        /**
         * Returns null when no rawValue matches; the match is exact and case-sensitive.
         */
        fun fromRawValue(v: String) = entries.find { it.rawValue == v }
    }
}
