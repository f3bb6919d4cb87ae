package com.bravirix.meter

import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import kotlin.math.abs
import kotlin.math.max

/** Compose-observable backing store for the goniometer view.
 *
 *  Holds a fixed-capacity sample trail with silence hysteresis. */
class GoniometerBuffer {
    companion object {
        /** Lazily created shared instance. */
        val shared: GoniometerBuffer by lazy { GoniometerBuffer() }

        const val CAPACITY = 1024
        const val SILENCE_THRESHOLD = 0.0015f
        const val SILENCE_HOLD_PACKETS = 6
    }

    private val pointsList = mutableStateListOf<GonioSample>()
    private val correlationState = mutableDoubleStateOf(0.0)
    private val pairIndexState = mutableIntStateOf(0)
    private val lastUpdateMsState = mutableLongStateOf(0L)
    /** Bumped on every ingest so observers redraw. */
    private val redrawTickState = mutableIntStateOf(0)
    private var silentFrames = 0

    val points: List<GonioSample> get() = pointsList
    var correlation: Double
        get() = correlationState.doubleValue
        private set(value) { correlationState.doubleValue = value }
    var pairIndex: Int
        get() = pairIndexState.intValue
        private set(value) { pairIndexState.intValue = value }
    var lastUpdateMs: Long
        get() = lastUpdateMsState.longValue
        private set(value) { lastUpdateMsState.longValue = value }
    var redrawTick: Int
        get() = redrawTickState.intValue
        private set(value) { redrawTickState.intValue = value }
    var isSilent: Boolean = false
        private set

    /** Feeds a decoded packet; empty packets are ignored. */
    fun ingest(pairIndex: Int, samples: List<GonioSample>, correlation: Double) {
        if (samples.isEmpty()) return
        this.pairIndex = pairIndex
        this.correlation = correlation

        // Peak is the largest absolute x or y across the packet; safe because empty packets
        // returned above.
        val peak = samples.drop(1).fold(
            max(abs(samples.first().x), abs(samples.first().y))
        ) { acc, s -> max(acc, max(abs(s.x), abs(s.y))) }
        // A packet below 0.0015 counts as silent; the trail is kept and only the tick changes so
        // views can dim it.
        if (peak < SILENCE_THRESHOLD) {
            // Counts up to 6 silent packets, which are held as not silent; the packet after them
            // sets isSilent.
            if (silentFrames < SILENCE_HOLD_PACKETS) {
                silentFrames += 1
                // Keep the last trail in place while silent.
                isSilent = false
                redrawTick += 1
                return
            }
            isSilent = true
            redrawTick += 1
            return
        }
        silentFrames = 0
        isSilent = false
        for (s in samples) {
            // Drops the oldest sample first so the trail never exceeds 1024 points.
            if (pointsList.size >= CAPACITY) pointsList.removeAt(0)
            pointsList.add(s)
        }
        // Only non-silent packets update the timestamp, so a silent stream becomes stale after 500
        // ms.
        lastUpdateMs = System.currentTimeMillis()
        redrawTick += 1
    }

    /**
     * Leaves lastUpdateMs and redrawTick untouched, so staleness still follows the last real
     * ingest.
     */
    fun reset() {
        pointsList.clear()
        correlation = 0.0
        pairIndex = 0
        silentFrames = 0
        isSilent = false
    }

    /** True when nothing was ever ingested or the last ingest was more
     *  than 500 ms ago. */
    fun isStale(): Boolean {
        val now = System.currentTimeMillis()
        return lastUpdateMs == 0L || now - lastUpdateMs > 500L
    }
}
