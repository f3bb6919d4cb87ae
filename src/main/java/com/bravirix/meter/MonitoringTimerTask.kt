package com.bravirix.meter

import java.util.TimerTask

/**
 * TimerTask for monitoring UDP data flow — checks for data timeouts.
 * Delegates to [MeterUDPClient.checkTimeout] on the main thread.
 */
class MonitoringTimerTask : TimerTask() {
    override fun run() {
        // Posted so the timeout check runs on the main thread with the rest of the client state.
        MeterUDPClient.mainHandler.post { MeterUDPClient.checkTimeout() }
    }
}
