/*
 * Singleton holding Compose state for 16 meter channels, connection status, tick counters and a
 * rolling log. Creating it restarts the UDP receiver. startMetering starts the receiver only when
 * not connected. appendLog writes to Logcat at once but appends to logText on the main thread.
 */
package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

object MeterSerialComm {
    val shared = this
    private val prefs = AppPreferences.shared

    val channels: SnapshotStateList<ChannelData> = mutableStateListOf<ChannelData>().apply {
        // The list always starts with 16 default entries, created before any data arrives.
        repeat(16) { add(ChannelData()) }
    }

    var isConnected by mutableStateOf(false)
    var logText by mutableStateOf("")
        private set

    var refreshTick by mutableLongStateOf(0L)
    var displayTick by mutableLongStateOf(0L)
    var status by mutableStateOf<ConnectionStatus>(ConnectionStatus.Disconnected)
    var isActive by mutableStateOf(true)
    var isPolling by mutableStateOf(false)
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // Start UDP receiver on launch
        udpReceiveReset()
    }

    fun startMetering() {
        if (isConnected) return
        MeterUDPClient.shared.start()
        appendLog("Defaulting to UDP")
    }

    fun udpReceiveReset() {
        MeterUDPClient.shared.stop()
        // The restart runs on the main looper 300 ms after stop, so the receiver is briefly
        // stopped when this returns.
        mainHandler.postDelayed({
            MeterUDPClient.shared.start()
        }, 300)
    }

    fun appendLog(text: String) {
        Log.d("MeterApp", text)
        mainHandler.post {
            logText += text + "\n"
            // Keeps the log bounded: at 20010 characters the oldest 5000 are dropped, leaving
            // 15010.
            if (logText.length > 20000) {
                logText = logText.substring(5000)
            }
        }
    }
}
