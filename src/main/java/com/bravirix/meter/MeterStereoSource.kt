/*
 * Maps each of eight user-selectable stereo pairs to a display name, a left/right label pair and a
 * zero-based channel index pair; the companion looks an entry up by name or by left channel.
 */
package com.bravirix.meter

/**
 * Stereo channel pair selected by the user.
 */
enum class MeterStereoSource(val rawValue: String) {
    ST12("Stereo 1"),
    ST34("Stereo 2"),
    ST56("Stereo 3"),
    ST78("Stereo 4"),
    ST910("Stereo 5"),
    ST1112("Stereo 6"),
    ST1314("Stereo 7"),
    ST1516("Stereo 8");

    /**
     * Each list holds exactly one left/right label pair.
     */
    val channelLabels: List<Pair<String, String>>
        get() = when (this) {
            ST12 -> listOf("Stereo1 L" to "Stereo1 R")
            ST34 -> listOf("Stereo2 L" to "Stereo2 R")
            ST56 -> listOf("Stereo3 L" to "Stereo3 R")
            ST78 -> listOf("Stereo4 L" to "Stereo4 R")
            ST910 -> listOf("Stereo5 L" to "Stereo5 R")
            ST1112 -> listOf("Stereo6 L" to "Stereo6 R")
            ST1314 -> listOf("Stereo7 L" to "Stereo7 R")
            ST1516 -> listOf("Stereo8 L" to "Stereo8 R")
        }

    /**
     * Indices are zero-based: ST12 reads channels 0 and 1, ST1516 reads 14 and 15.
     */
    val channelSource: List<Pair<Int, Int>>
        get() = when (this) {
            ST12 -> listOf(0 to 1)
            ST34 -> listOf(2 to 3)
            ST56 -> listOf(4 to 5)
            ST78 -> listOf(6 to 7)
            ST910 -> listOf(8 to 9)
            ST1112 -> listOf(10 to 11)
            ST1314 -> listOf(12 to 13)
            ST1516 -> listOf(14 to 15)
        }

    companion object {
        /**
         * Exact, case-sensitive name match, e.g. "Stereo 3" gives ST56; matching below gives null
         * for any odd index, such as 5.
         */
        fun fromRawValue(v: String): MeterStereoSource? =
            entries.firstOrNull { it.rawValue == v }

        /** Returns the stereo source whose first channel matches [firstChannel], or null. */
        fun matching(firstChannel: Int): MeterStereoSource? =
            entries.firstOrNull { it.channelSource.firstOrNull()?.first == firstChannel }
    }
}
