package com.bravirix.meter

import java.util.TimerTask

/**
 * TimerTask for the stable-data reset window — fires after [MeterUDPClient.stableDataWindowMs]
 * of continuous healthy data to clear the reconnect counter.  Posts to the main thread.
 */
class StableDataTimerTask : TimerTask() {
    override fun run() {
        MeterUDPClient.mainHandler.post {
            val last = MeterUDPClient.lastPacketTime
            // Resets the counter only if data is still flowing: connected and the last packet
            // newer than timeoutMs.
            if (MeterUDPClient.isReceivingData && last != null &&
                System.currentTimeMillis() - last < MeterUDPClient.timeoutMs
            ) {
                if (MeterUDPClient.reconnectAttemptCount > 0) {
                    MeterSerialComm.appendLog(
                        "✅ Data stable for ${MeterUDPClient.stableDataWindowMs/1000L}s — port healthy, resetting reconnect counter"
                    )
                }
                MeterUDPClient.reconnectAttemptCount = 0
            }
            // Cleared in every case so a new stable-data window can be scheduled.
            MeterUDPClient.stableDataTimer = null
        }
    }
}
