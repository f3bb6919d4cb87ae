/*
 * Chooses a fixed threshold list from the meter scale (DBFS, DBU or VU) and the colorScheme flag.
 * It orders the list by thresholdDb from highest to lowest and stores it in a map keyed by both
 * settings. Later calls with the same settings return the stored list without rebuilding it.
 */
package com.bravirix.meter

/** Builds and caches colour thresholds for the current settings combo.
 *  Keeps one list per (labels, colorScheme) pair. */
object ColorThresholdProvider {
    /**
     * Grows only: an entry is added on each miss, and nothing here removes one.
     */
    private val cache = HashMap<String, List<ColorThreshold>>()

    fun thresholds(prefs: AppPreferences): List<ColorThreshold> {
        // Example: DBU with colorScheme on gives the DBU rawValue plus "_1", and with it off "_0",
        // so the two schemes never share an entry.
        val key = "${prefs.meterSlabels.rawValue}_${if (prefs.colorScheme) "1" else "0"}"
        cache[key]?.let { return it }

        val base = if (!prefs.colorScheme) {
            when (prefs.meterSlabels) {
                MeterSLabels.DBFS -> listOf(
                    ColorThreshold(-1.0,  meterPurple, null),
                    ColorThreshold(-9.0,  meterRed, null),
                    ColorThreshold(-19.0, meterYellow, null),
                    ColorThreshold(-80.0, meterGreen, null),
                )
                MeterSLabels.DBU -> listOf(
                    ColorThreshold(19.0,  meterPurple, null),
                    ColorThreshold(11.0,  meterRed, null),
                    ColorThreshold(1.0,   meterYellow, null),
                    ColorThreshold(-60.0, meterGreen, null),
                )
                MeterSLabels.VU -> listOf(
                    ColorThreshold(-10.0, meterRed, null),
                    ColorThreshold(-24.0, meterYellow, null),
                    ColorThreshold(-60.0, meterGreen, null),
                )
            }
        } else {
            // Alternate scheme: red/yellow bands repeat lower down the scale
            when (prefs.meterSlabels) {
                // Compared with the flag-off DBFS list, red and yellow sit 1 dB higher (-8, -18),
                // and a second red/yellow pair follows at -21 and -31.
                MeterSLabels.DBFS -> listOf(
                    ColorThreshold(-1.0,  meterPurple, null),
                    ColorThreshold(-8.0,  meterRed, null),
                    ColorThreshold(-18.0, meterYellow, null),
                    ColorThreshold(-21.0, meterRed, null),
                    ColorThreshold(-31.0, meterYellow, null),
                    ColorThreshold(-80.0, meterGreen, null),
                )
                MeterSLabels.DBU -> listOf(
                    ColorThreshold(19.0,  meterPurple, null),
                    ColorThreshold(12.0,  meterRed, null),
                    ColorThreshold(2.0,   meterYellow, null),
                    ColorThreshold(-1.0,  meterRed, null),
                    ColorThreshold(-11.0, meterYellow, null),
                    ColorThreshold(-60.0, meterGreen, null),
                )
                // This is identical to the flag-off VU list, so VU looks the same under either
                // scheme.
                MeterSLabels.VU -> listOf(
                    ColorThreshold(-10.0, meterRed, null),
                    ColorThreshold(-24.0, meterYellow, null),
                    ColorThreshold(-60.0, meterGreen, null),
                )
            }
        }
        // Sorts highest first whatever order the entries were written in, e.g. -1, -8, -18, -21,
        // -31, -80 for flag-on DBFS.
        val sorted = base.sortedByDescending { it.thresholdDb }
        cache[key] = sorted
        return sorted
    }
}
