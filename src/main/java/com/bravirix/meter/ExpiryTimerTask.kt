package com.bravirix.meter

import java.util.TimerTask

/**
 * TimerTask for expiring discovered UDP servers — purges stale entries.
 */
class ExpiryTimerTask : TimerTask() {
    override fun run() {
        // Runs on the Timer thread, not posted to the main thread.
        MeterUDPClient.purgeStaleServers()
    }
}
