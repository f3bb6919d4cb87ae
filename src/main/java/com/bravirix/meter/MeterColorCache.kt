/*
 * Precomputes the color of each meter segment from the preference thresholds, so drawing only
 * indexes lists. initialize rebuilds both lists only when the labels, color scheme, segment count
 * or dB range change, and invalidate forces the next call to rebuild. color falls back to gray for
 * indices outside the built lists.
 */
package com.bravirix.meter

import androidx.compose.ui.graphics.Color
import kotlin.math.max

class MeterColorCache {

    private var isInitialized = false
    private var lastKey: String? = null

    var activeColors: List<Color> = emptyList()
        private set

    var inactiveColors: List<Color> = emptyList()
        private set

    fun initialize(segmentCount: Int, minDB: Double, maxDB: Double, prefs: AppPreferences) {
        val key = "${prefs.meterSlabels.rawValue}_${if (prefs.colorScheme) 1 else 0}_${segmentCount}_${minDB}_${maxDB}"
        if (isInitialized && key == lastKey) return

        val thresholds = ColorThresholdProvider.thresholds(prefs)
        val active = ArrayList<Color>(segmentCount)
        val inactive = ArrayList<Color>(segmentCount)
        // Segments span minDB to maxDB inclusive, so 11 segments from -60 to 0 give a step of 6.
        // The max call keeps a segmentCount of 1 from dividing by zero.
        val step = (maxDB - minDB) / max(1, segmentCount - 1)

        for (i in 0 until segmentCount) {
            val db = minDB + i * step
            val color = colorForDB(db, thresholds)
            active.add(color)
            inactive.add(color.copy(alpha = 0.15f))
        }

        activeColors = active
        inactiveColors = inactive
        isInitialized = true
        lastKey = key
    }

    fun ensureInitializedIfNeeded(segmentCount: Int, minDB: Double, maxDB: Double, prefs: AppPreferences) {
        initialize(segmentCount, minDB, maxDB, prefs)
    }

    fun invalidate() {
        activeColors = emptyList()
        inactiveColors = emptyList()
        isInitialized = false
        lastKey = null
    }

    fun color(forSegment: Int, active: Boolean): Color {
        return if (forSegment in activeColors.indices) {
            if (active) activeColors[forSegment] else inactiveColors[forSegment]
        } else {
            Color.Gray.copy(alpha = if (active) 1f else 0.15f)
        }
    }

    private fun colorForDB(db: Double, thresholds: List<ColorThreshold>): Color {
        // Takes the first threshold the level reaches, so thresholds must be ordered from highest
        // to lowest. If none match, the segment is gray.
        return thresholds.firstOrNull { db >= it.thresholdDb }?.color ?: Color.Gray
    }
}
