/*
 * Lists the immersive speaker layouts, each keyed by its dotted layout string, and derives layout
 * traits from the enum case itself. Callers can then branch on bed size, LFE or height count
 * without parsing the string.
 */
package com.bravirix.meter

enum class AtmosFormat(val rawValue: String) {
    F702("7.0.2"),
    F712("7.1.2"),
    F704("7.0.4"),
    F714("7.1.4"),
    F904("9.0.4"),
    F914("9.1.4"),
    F906("9.0.6"),
    F916("9.1.6");

    val isAtmos9: Boolean get() = this == F904 || this == F914 || this == F906 || this == F916
    val isAtmos9sm: Boolean get() = this == F904 || this == F914
    val hasLFE: Boolean get() = this == F712 || this == F714 || this == F914 || this == F916
    val anchL: Boolean get() = this == F702 || this == F712 || this == F904 || this == F914
    val anchA9: Boolean get() = this == F904 || this == F914 || this == F916
    val is916: Boolean get() = this == F916
    val is906: Boolean get() = this == F906
    val is914: Boolean get() = this == F914
    val is72: Boolean get() = this == F702 || this == F712

    /**
     * The count follows the last digit of the layout: 2 height channels give 1 pair, 4 give 2 and
     * 6 give 3.
     */
    val heightPairs: Int get() = when (this) {
        F702, F712 -> 1
        F704, F714, F904, F914 -> 2
        F906, F916 -> 3
    }

    /**
     * Every 9-bed layout maps to Atmos9, and every 7-bed layout maps to Atmos.
     */
    val meterMode: MeterMode get() = if (isAtmos9) MeterMode.Atmos9 else MeterMode.Atmos

    companion object {
        /**
         * Returns null when no layout string matches exactly, for example "5.1.2".
         */
        fun fromRawValue(v: String): AtmosFormat? = entries.find { it.rawValue == v }
    }
}
