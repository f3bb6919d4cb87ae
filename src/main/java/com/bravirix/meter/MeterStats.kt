package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tracks real-world refresh rates (updates per second) for all data sources.
 * Used for debugging to monitor the actual data rate from Serial, Screen, and UDP sources.
 */
object MeterStats {
    /**
     * Alias for the object itself, so callers can write MeterStats.shared.
     */
    val shared: MeterStats get() = this

    private val prefs = AppPreferences.shared

    // MARK: - Published Properties (observable)
    var serialUpdatesPerSecond: Int by mutableStateOf(0)
        private set
    var udpUpdatesPerSecond: Int by mutableStateOf(0)
        private set
    var screenUpdatesPerSecond: Int by mutableStateOf(0)
        private set
    // Last gap between UDP updates that exceeded 30 ms, in milliseconds
    var jitter: Double by mutableDoubleStateOf(0.0)
        private set

    // MARK: - Internal State
    private var screenCount = 0
    private var serialCount = 0
    private var udpCount = 0
    private val statsLock = Any()
    private var lastUpdateTimeMs = System.currentTimeMillis()

    private val mainHandler = Handler(Looper.getMainLooper())
    private var tickRunnable: Runnable? = null

    // MARK: - Initialization
    init {
        // The timer starts on first access to the object and runs for the life of the process.
        startTimer()
    }

    // MARK: - Timer
    private fun startTimer() {
        // Removes any pending tick first so a second call never leaves two loops running.
        stopTimer()
        val runnable = object : Runnable {
            override fun run() {
                // When debugging is off, the counters are drained and the published rates are
                // forced to zero, so the first rate after switching on covers one second only.
                if (prefs.debugConn) {
                    val s: Int
                    val sc: Int
                    val u: Int
                    // Copy and zero the counts under one lock so an update registered between the
                    // read and the reset is not lost.
                    synchronized(statsLock) {
                        s = serialCount; sc = screenCount; u = udpCount
                        serialCount = 0; screenCount = 0; udpCount = 0
                    }
                    // Each count covers the one-second window since the previous tick, so it reads
                    // directly as updates per second.
                    serialUpdatesPerSecond = s
                    screenUpdatesPerSecond = sc
                    udpUpdatesPerSecond = u
                } else {
                    synchronized(statsLock) { serialCount = 0; screenCount = 0; udpCount = 0 }
                    serialUpdatesPerSecond = 0
                    screenUpdatesPerSecond = 0
                    udpUpdatesPerSecond = 0
                }
                // Reschedules itself; ticks run on the main looper, so the Compose state writes
                // happen on the main thread.
                mainHandler.postDelayed(this, 1000L)
            }
        }
        tickRunnable = runnable
        mainHandler.postDelayed(runnable, 1000L)
    }

    private fun stopTimer() {
        tickRunnable?.let { mainHandler.removeCallbacks(it) }
        tickRunnable = null
    }

    // MARK: - Reset
    fun resetStats() {
        synchronized(statsLock) {
            serialCount = 0; screenCount = 0; udpCount = 0
        }
        serialUpdatesPerSecond = 0; screenUpdatesPerSecond = 0; udpUpdatesPerSecond = 0
        jitter = 0.0
    }

    // MARK: - Registration Methods
    fun registerSerialUpdate() {
        synchronized(statsLock) {
            serialCount++
        }
    }

    fun registerScreenUpdate() {
        synchronized(statsLock) {
            screenCount++
        }
    }

    fun registerUDPUpdate() {
        // UDP updates are ignored entirely while debugging is off, unlike serial and screen
        // updates.
        if (!prefs.debugConn) return
        
        val now = System.currentTimeMillis()
        // Gap since the previous UDP update in seconds, e.g. 45 ms gives 0.045.
        val delta = (now - lastUpdateTimeMs).toDouble() / 1000.0
        // The timestamp is read and written outside statsLock.
        lastUpdateTimeMs = now

        synchronized(statsLock) {
            udpCount++
        }

        // Only gaps over 30 ms are recorded; jitter keeps the last such gap in milliseconds, e.g.
        // 0.045 becomes 45.0, and is not lowered by shorter gaps.
        if (delta > 0.03) {
            jitter = delta * 1000.0
        }
    }
}
