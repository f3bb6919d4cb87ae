package com.bravirix.meter

import java.util.TimerTask

/**
 * TimerTask for the UDP discovery window.
 * Delegates to [MeterUDPClient.discoveryWindowExpired] on the main thread.
 */
class DiscoveryTimerTask : TimerTask() {
    override fun run() {
        // Timer threads must not touch client state directly, so the handler is called on the main
        // thread.
        MeterUDPClient.mainHandler.post { MeterUDPClient.discoveryWindowExpired() }
    }
}
