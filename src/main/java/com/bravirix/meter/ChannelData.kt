/*
 * Holds one meter channel's levels as Compose-observable state, fed by external update calls and
 * decayed by a timer on the main looper. The UDP path raises decaying peak and RMS levels, which
 * tick() lowers every 50 ms. The updatePeak path pushes values into sliding windows through
 * updateRMS and sets display values through prefs.meterSlabels. tick() also expires peak holds
 * and, unless hold is infinite, resets the channel after a second of silence. The timer starts on
 * construction and keeps reposting itself, so stopDecayTimer must be called before the instance is
 * dropped.
 */
package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.math.floor
import kotlin.math.max

class ChannelData {

    // Core State
    var volrms by mutableDoubleStateOf(-80.0)
    /**
     * Always stores the last raw value, even when it is below the level that is currently
     * decaying.
     */
    var rmsudp = -80.0 // Holds raw UDP value
    var peakudp by mutableDoubleStateOf(-80.0)
    var peak by mutableDoubleStateOf(-80.0)
    /**
     * The decaying display peak: raised by updatePeakUDP and lowered by tick(), unlike peak, which
     * is the last value passed to updatePeak.
     */
    var peako by mutableDoubleStateOf(-80.0)

    // Smoothed phase value, fed through an exponential moving average.
    var phaseSmoothed by mutableDoubleStateOf(0.0)
        private set

    private val phaseSmoother = SimpleSmoother(0.1)

    // UI value for phase display; reads back as an Int clamped to 0..255.
    var phase: Int
        get() = Math.round(phaseSmoothed).toInt().coerceIn(0, 255)
        set(newValue) {
            // Stores only the smoothed result, so the getter returns the smoothed value rather
            // than the value last assigned.
            phaseSmoothed = phaseSmoother.process(newValue.toDouble())
        }

    // UI Buffers
    var rmsbuff = -80.0
    var peakbuff by mutableDoubleStateOf(-80.0)
    var volrmsVU by mutableDoubleStateOf(-80.0)
    var peakHold by mutableDoubleStateOf(-80.0)
    var peakHoldtext by mutableDoubleStateOf(-80.0)
    var peakHoldVU by mutableDoubleStateOf(-80.0)
    var peakHoldtextVU by mutableDoubleStateOf(-80.0)

    // Logic & Timing
    var previousLeveldBu: Double = -80.0
    /**
     * Null means no hold timer is running; tick() arms the timer while peakHold is above -80 and
     * hold is not infinite.
     */
    var holdExpiryTime: Long? by mutableStateOf<Long?>(null)

    // Trigger used by Compose views to force a redraw. The value is toggled
    // inside `resetPeakHold()`.
    var redrawTrigger: Boolean = false

    var peakoSmoothed = -100.0

    val id: UUID = UUID.randomUUID()

    private val prefs = AppPreferences.shared
    private val mainHandler = Handler(Looper.getMainLooper())

    // The Ticker will run every 50ms
    private val peakDecayIntervalMs = 50L

    // 25 dB/sec decay speed
    private val peakDecayRate = 25.0
    /**
     * 50 ms is 0.05 s, so each tick decays by 25 × 0.05 = 1.25 dB.
     */
    private val peakDecayInterval = peakDecayIntervalMs / 1000.0

    // 1 second of silence to clear peaks if not infinite
    private val transportStopThreshold = 1.0

    // Private state for decay logic
    private var decayingPeak = -80.0
    private var decayingRMS = -80.0
    private var silenceDuration: Double = 0.0
    private var decayTickRunnable: Runnable? = null

    private val bufferSize = 60
    private val rmsBuffer = DoubleArray(bufferSize) { -80.0 }
    private val peakBuffer = DoubleArray(bufferSize) { -80.0 }

    /**
     * Starts at 60 × -80 = -4800 to match the prefilled buffer, so the average reads -80 before
     * any input arrives.
     */
    private var rmsRunningSum = -80.0 * bufferSize
    private var peakRunningMax = -80.0
    private var rmsWriteIdx = 0
    private var peakWriteIdx = 0

    /**
     * Holds the last vuBufferSize RMS values for the short VU average.
     */
    private val vuRmsBuffer = ArrayDeque<Double>()
    private val vuBufferSize = 3
    private var peakWindowMax = -80.0
    private var rmsWindowAverage = -80.0
    private var volrmsProcessed = -80.0

    // Start ticking once all state above is initialized
    init {
        // The first tick runs 50 ms later on the main thread, not during construction.
        startDecayTimer()
    }

    // Cleanup
    fun stopDecayTimer() {
        // run() reposts itself only when it executes, so removing the pending post ends the loop.
        decayTickRunnable?.let { mainHandler.removeCallbacks(it) }
        decayTickRunnable = null
    }

    private fun startDecayTimer() {
        // Cancels any earlier loop so that two loops never decay the levels at double speed.
        decayTickRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                tick()
                mainHandler.postDelayed(this, peakDecayIntervalMs)
            }
        }
        decayTickRunnable = runnable
        mainHandler.postDelayed(runnable, peakDecayIntervalMs)
    }

    // The single heartbeat that controls all decay logic
    private fun tick() {
        // With 1.25 dB per tick, a -20 dB peak reaches the -80 floor after 48 ticks, or 2.4 s.
        val decayStep = peakDecayRate * peakDecayInterval

        // Manage Peak Hold Expiry
        holdExpiryTime?.let { expiry ->
            if (System.currentTimeMillis() >= expiry) {
                peakHold = -90.0
                holdExpiryTime = null
                peakHoldtext = prefs.meterSlabels.fromDbfs(-90.0)
                peakHoldtextVU = prefs.meterSlabels.fromDbfs(-90.0)
            }
        } ?: run {
            // Arms a hold that has no timer, for example one set while infinite hold was on.
            if (!prefs.infinitePeakHold && peakHold > -80.0) {
                holdExpiryTime = System.currentTimeMillis() + (prefs.peakHoldTime * 1000).toLong()
            }
        }

        // Peak decay
        if (decayingPeak > -80.0) {
            decayingPeak = max(decayingPeak - decayStep, -80.0)
            peako = decayingPeak
        }

        // RMS Decay
        if (decayingRMS > -80.0) {
            decayingRMS = max(decayingRMS - decayStep, -80.0)
            volrms = decayingRMS
        }

        // Transport stop detection
        if (!prefs.infinitePeakHold) {
            // Silence counts only while both levels sit at the floor, so the threshold is about 20
            // ticks.
            if (decayingPeak <= -80.0 && decayingRMS <= -80.0) {
                silenceDuration += peakDecayInterval
                if (silenceDuration >= transportStopThreshold) {
                    // The levels stay at the floor after a reset, so continued silence triggers
                    // another reset about once a second.
                    resetPeakHold()
                    silenceDuration = 0.0
                }
            } else {
                silenceDuration = 0.0
            }
        }
    }

    // Public API for external signal updates
    fun updatePeakUDP(newPeak: Double) {
        peakudp = newPeak
        // Only raises the level; a lower value, such as -10 while -6 is decaying, leaves peako for
        // tick() to decay.
        if (newPeak > decayingPeak) {
            decayingPeak = newPeak
            peako = newPeak
        }
    }

    fun updateRMSUDP(newRMS: Double) {
        rmsudp = newRMS
        if (newRMS > decayingRMS) {
            decayingRMS = newRMS
            volrms = newRMS
        }
    }

    fun updatePeak(newPeak: Double) {
        peak = newPeak
        // Feeds the current decayed volrms together with the new peak, so each updatePeak advances
        // the windows by exactly one slot.
        updateRMS(volrms, peak)

        // With hold shown, the label follows the held peak; otherwise meterOption picks the window
        // max or the window average.
        val levelDb: Double = if (prefs.showPeakHold) {
            updatePeakHoldLogic(newPeak)
        } else {
            when (prefs.meterOption) {
                MeterOption.PEAK, MeterOption.ALL -> peakWindowMax
                MeterOption.AVERAGE -> rmsWindowAverage
            }
        }
        peakHoldtext   = prefs.meterSlabels.fromDbfs(levelDb)
        peakHoldtextVU = prefs.meterSlabels.fromDbfs(rmsWindowAverage)

        if (prefs.meterSlabels == MeterSLabels.VU) {
            volrmsVU = prefs.meterSlabels.fromDbfs(volrmsProcessed)
        }
        // In Mix mode with dBFS or dBu labels, this overwrites the VU values set above, using
        // fromVu instead.
        if (prefs.meterMode == MeterMode.Mix &&
            (prefs.meterSlabels == MeterSLabels.DBFS || prefs.meterSlabels == MeterSLabels.DBU)) {
            volrmsVU = prefs.meterSlabels.fromVu(volrmsProcessed)
            peakHoldtextVU = prefs.meterSlabels.fromVu(rmsWindowAverage)
        }
    }

    private fun updatePeakHoldLogic(newPeak: Double): Double {
        // Only peaks above -45 dB that exceed the current hold set it and restart its timer; an
        // equal peak leaves the timer running.
        if (newPeak > -45.0 && newPeak > peakHold) {
            peakHold = newPeak
            holdExpiryTime = if (prefs.infinitePeakHold) {
                null
            } else {
                System.currentTimeMillis() + (prefs.peakHoldTime * 1000.0).toLong()
            }
            return peakHold
        }
        return peakHold
    }

    fun updateRMS(rms: Double, peakIn: Double) {
        // RMS maintenance
        rmsRunningSum -= rmsBuffer[rmsWriteIdx]
        rmsBuffer[rmsWriteIdx] = rms
        rmsRunningSum += rms
        rmsWriteIdx = (rmsWriteIdx + 1) % bufferSize
        val avgRms = rmsRunningSum / bufferSize
        // Averages below -60 are shown at the -80 floor.
        rmsWindowAverage = if (avgRms < -60.0) -80.0 else avgRms

        // Peak maintenance
        val leavingPeak = peakBuffer[peakWriteIdx]
        peakBuffer[peakWriteIdx] = peakIn
        peakWriteIdx = (peakWriteIdx + 1) % bufferSize

        // A value at or above the max becomes the new max; if the overwritten slot held the max,
        // all 60 slots are rescanned; otherwise the max is unchanged.
        val newMaxPeak = if (peakIn >= peakRunningMax) {
            peakRunningMax = peakIn
            peakIn
        } else if (leavingPeak >= peakRunningMax) {
            peakRunningMax = peakBuffer.max()
            peakRunningMax
        } else {
            peakRunningMax
        }
        peakWindowMax = if (newMaxPeak < -60.0) -80.0 else newMaxPeak

        vuRmsBuffer.addLast(rms)
        if (vuRmsBuffer.size > vuBufferSize) {
            vuRmsBuffer.removeFirst()
        }
        // Averages the values present so far, so right after a reset a single value counts as the
        // whole average.
        val vuRms = vuRmsBuffer.sum() / vuRmsBuffer.size
        volrmsProcessed = if (vuRms < -60.0) -80.0 else vuRms
    }

    fun resetPeakHold() {
        // -90 sits below the -80 floor, and tick()'s "> -80" checks treat it as silence.
        peak = -90.0
        peako = -90.0
        peakHold = -90.0
        holdExpiryTime = null
        volrms = -90.0
        volrmsVU = -90.0
        volrmsProcessed = -90.0
        decayingPeak = -80.0
        decayingRMS = -80.0
        phaseSmoothed = 0.0
        phaseSmoother.reset()

        for (i in 0 until bufferSize) {
            rmsBuffer[i] = -80.0
            peakBuffer[i] = -80.0
        }
        rmsWriteIdx = 0
        peakWriteIdx = 0
        rmsRunningSum = -80.0 * bufferSize
        peakRunningMax = -80.0
        vuRmsBuffer.clear()
        rmsWindowAverage = -90.0
        peakWindowMax = -90.0
        peakHoldtext = prefs.meterSlabels.fromDbfs(-90.0)
        peakHoldtextVU = prefs.meterSlabels.fromDbfs(-90.0)

        redrawTrigger = !redrawTrigger
    }

    fun updateAvr(newAvr: Double) {
        // Shifts the level down by 20 dB, so 0 becomes -20.
        volrmsVU = newAvr - 20.0
    }

    /**
     * Quantizes rms offset by +200, then subtracts 220 and feeds the result to updateRMSUDP; for
     * example, -150 gives n = 50, which rounds to 50 and becomes -170.
     */
    fun averageNumber(rms: Double) {
        val n = rms + 200.0
        val result = when {
            n <= -201.0 -> -210.0
            n >= -200.0 && n < -99.0 -> 10.0 * floor(n / 10.0)
            n >= -99.0 && n < -1.0 -> floor(rms / 5.0) * 5.0
            n >= -1.0 && n < 1.0 -> floor(n)
            n >= 1.0 && n <= 100.0 -> 2.0 * floor(n / 2.0)
            else -> floor(n)
        } - 200.0 - 20.0

        updateRMSUDP(result)
    }
}
