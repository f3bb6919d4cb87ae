package com.bravirix.meter

import java.util.TimerTask

/**
 * TimerTask for sending UDP heartbeats to keep the server connection alive.
 */
class HeartbeatTimerTask : TimerTask() {
    override fun run() {
        // Runs on the Timer thread, not posted to the main thread.
        MeterUDPClient.sendHeartbeat()
    }
}
