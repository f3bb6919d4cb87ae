/*
 * Describes each meter layout by a raw string and the label pairs shown per meter row, and
 * classifies a channel label as LEFT, RIGHT or NONE for the current preferences. labelSide first
 * maps a user-renamed label back to its default name by position. It then applies the Lt/Rt
 * override and branches on meter style and mode. Those branches use the track arrangement, LFE,
 * 7-channel and Atmos format settings. fromRawValue turns stored text back into a mode.
 */
package com.bravirix.meter

/**
 * rawValue does not always match the constant name: Mix is stored as "PreMix" and Surround7 as
 * "7.1".
 */
enum class MeterMode(val rawValue: String) {
    Mix("PreMix"),
    Mono("Mono"),
    Stereo("Stereo"),
    Surround("Surround"),
    Surround7("7.1"),
    Atmos("Atmos"),
    Atmos9("Atmos9");

    /**
     * Each pair is one row, first the left label, then the right label; a single-channel row has
     * an empty second entry. Row counts: Mix 2, Mono 8, Stereo 6, Surround and Surround7 4, Atmos
     * 6, Atmos9 8.
     */
    val channelLabels: List<Pair<String, String>>
        get() = when (this) {
            Mix -> listOf("Left" to "Right", "Center" to "")
            Mono -> listOf("Ch1" to "", "Ch2" to "", "Ch3" to "", "Ch4" to "", "Ch5" to "", "Ch6" to "", "Ch7" to "", "Ch8" to "")
            Stereo -> listOf("St1 L" to "St1 R", "St2 L" to "St2 R", "St3 L" to "St3 R", "St4 L" to "St4 R", "St5 L" to "St5 R", "St6 L" to "St6 R")
            Surround -> listOf("Left" to "Right", "Center" to "LFE", "Lss" to "Rss", "Lo" to "Ro")
            Surround7 -> listOf("Left" to "Right", "Center" to "LFE", "Lss" to "Rss", "Lrs" to "Rrs")
            Atmos -> listOf("Left" to "Right", "Center" to "LFE", "Lss" to "Rss", "Lrs" to "Rrs", "Ltf" to "Rtf", "Ltr" to "Rtr")
            Atmos9 -> listOf("Left" to "Right", "Center" to "LFE", "Lss" to "Rss", "Lrs" to "Rrs", "Lw" to "Rw", "Ltf" to "Rtf", "Ltm" to "Rtm", "Ltr" to "Rtr")
        }

    val isStereo: Boolean get() = this == Stereo

    enum class LabelSide { LEFT, RIGHT, BOTH, NONE }

    fun labelSide(label: String, prefs: AppPreferences): LabelSide {
        var label = label
        // Map a user-defined channel label back to its default name by position
        val defaults = AppPreferences.defaultChannelLabels
        // indexOf gives -1 for an unknown label, which fails the indices check and leaves the
        // label unchanged. With duplicate custom names the first position wins. Example: if
        // position 2 holds "Dialog", "Dialog" becomes defaults[2].
        val idx = prefs.channelLabels.indexOf(label)
        if (idx in defaults.indices) label = defaults[idx]

        val hasLFE = prefs.surroundFormat.hasLFE
        val is72 = prefs.atmosFormat.is72

        // Runs before the style branches, so Lt and Rt win in every mode and style while showLtRt
        // is on.
        if (prefs.showLtRt) {
            if (label == "Lt") return LabelSide.LEFT
            if (label == "Rt") return LabelSide.RIGHT
        }

        when (prefs.meterStyle) {
            MeterStyle.CLASSIC -> when (this) {
                // Only the first and last Mono channels get a side; every other channel gets NONE.
                Mono -> return when (label) {
                    "Ch1" -> LabelSide.LEFT
                    "Ch8" -> LabelSide.RIGHT
                    else -> LabelSide.NONE
                }
                // "Left" is always LEFT. The RIGHT label depends on arrangement, LFE and Lt/Rt.
                // Example: ITU with LFE gives "LFE"; ITU without LFE gives "Rss".
                Surround -> {
                    val showLtRt = prefs.showLtRt
                    if (label == "Left") return LabelSide.LEFT
                    if (label == "Rss" && prefs.trackArrangement == TrackArrangement.SMPTE) return LabelSide.RIGHT
                    // When showLtRt is on, "Lrs" takes RIGHT instead of "Rrs"; the next line
                    // covers the off case.
                    if (label == "Lrs" && prefs.trackArrangement == TrackArrangement.SMPTE && showLtRt) return LabelSide.RIGHT
                    if (label == "Rrs" && prefs.trackArrangement == TrackArrangement.SMPTE && !showLtRt) return LabelSide.RIGHT
                    if (label == "LFE" && prefs.trackArrangement == TrackArrangement.ITU && hasLFE) return LabelSide.RIGHT
                    if (label == "Rss" && prefs.trackArrangement == TrackArrangement.ITU && !hasLFE) return LabelSide.RIGHT
                    if (label == "Lrs" && prefs.trackArrangement == TrackArrangement.ITU && showLtRt) return LabelSide.RIGHT
                    if (label == "Rrs" && prefs.trackArrangement == TrackArrangement.ITU && !showLtRt) return LabelSide.RIGHT
                    return LabelSide.NONE
                }
                // SMPTE always puts RIGHT on "Rrs". ITU uses "LFE" when the format has one and
                // falls back to "Rrs" otherwise.
                Surround7 -> {
                    if (label == "Left") return LabelSide.LEFT
                    if (label == "Rrs" && prefs.trackArrangement == TrackArrangement.SMPTE) return LabelSide.RIGHT
                    if (label == "LFE" && prefs.trackArrangement == TrackArrangement.ITU && hasLFE) return LabelSide.RIGHT
                    if (label == "Rrs" && prefs.trackArrangement == TrackArrangement.ITU && !hasLFE) return LabelSide.RIGHT
                    return LabelSide.NONE
                }
                Atmos, Atmos9 -> {
                    if (label == "Left") return LabelSide.LEFT
                    // is72 chooses between the front top label and the rear top label as the RIGHT
                    // label.
                    if (label == "Rtf" && is72) return LabelSide.RIGHT
                    if (label == "Rtr" && !is72) return LabelSide.RIGHT
                    return LabelSide.NONE
                }
                else -> {
                    // Reached by Mix and Stereo in the classic style: side comes from membership
                    // in channelLabels. The left column is checked first.
                    val leftLabels = channelLabels.map { it.first }
                    val rightLabels = channelLabels.map { it.second }
                    return if (leftLabels.contains(label)) LabelSide.LEFT
                    else if (rightLabels.contains(label)) LabelSide.RIGHT
                    else LabelSide.NONE
                }
            }
            // Stereo reuses the membership rule; every other mode uses the fixed label rules
            // below.
            MeterStyle.MODERN -> {
                val is7ch = prefs.surroundFormat.is7ch
                if (this == Stereo) {
                    val leftLabels = channelLabels.map { it.first }
                    val rightLabels = channelLabels.map { it.second }
                    return if (leftLabels.contains(label)) LabelSide.LEFT
                    else if (rightLabels.contains(label)) LabelSide.RIGHT
                    else LabelSide.NONE
                }
                if (label == "Left") return LabelSide.LEFT
                // With SMPTE and a 7-channel format, RIGHT goes on "LFE" when present and
                // otherwise on "Center". In any SMPTE case where neither applies, "Rss" on the
                // following line takes RIGHT.
                if (label == "LFE" && prefs.trackArrangement == TrackArrangement.SMPTE && is7ch && hasLFE) return LabelSide.RIGHT
                if (label == "Center" && prefs.trackArrangement == TrackArrangement.SMPTE && is7ch && !hasLFE) return LabelSide.RIGHT
                if (label == "Rss" && prefs.trackArrangement == TrackArrangement.SMPTE) return LabelSide.RIGHT
                if (label == "LFE" && prefs.trackArrangement == TrackArrangement.ITU && hasLFE) return LabelSide.RIGHT
                if (label == "Right" && prefs.trackArrangement == TrackArrangement.ITU && is7ch && !hasLFE) return LabelSide.RIGHT
                if (label == "Rss" && prefs.trackArrangement == TrackArrangement.ITU && !hasLFE) return LabelSide.RIGHT
                return LabelSide.NONE
            }
            else -> return LabelSide.NONE
        }
    }

    companion object {
        /**
         * Matching is exact and case-sensitive; unknown text returns null.
         */
        fun fromRawValue(v: String): MeterMode? = entries.find { it.rawValue == v }
    }
}
