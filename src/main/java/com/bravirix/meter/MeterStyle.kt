/*
 * Lists the meter styles with their display names and a visibility flag for each style.
 */
package com.bravirix.meter

/** Visual styles for the meter. */
enum class MeterStyle(val rawValue: String) {
    CLASSIC("LED"),
    MODERN("Vector"),
    VU("VU"),
    SPECTRO("Spectrum"),
    HISTO("Histogram");

    /**
     * Read on each access, so SPECTRO is hidden whenever the client reports a hardware meter.
     */
    val isVisible: Boolean get() = when (this) {
        SPECTRO -> !MeterUDPClient.shared.isHardwareMeter
        else -> true
    }

    companion object {
        fun fromRawValue(v: String): MeterStyle? = entries.firstOrNull { it.rawValue == v }
    }
}
