package com.bravirix.meter

/**
 * Audio track arrangement.
 * Determines bar order or L/C/R layout in the meter bank.
 */
enum class TrackArrangement(val rawValue: String) {
    /**
     * Raw values are matched exactly by fromRawValue, so stored strings must use "ITU Film" as
     * written.
     */
    ITU("ITU Film"),    // L/C/R group, Ls, Rs, [LFE]
    SMPTE("SMPTE");     // L, R, C, [LFE], Ls, Rs

    companion object {
        fun fromRawValue(v: String) = entries.firstOrNull { it.rawValue == v }
    }
}
