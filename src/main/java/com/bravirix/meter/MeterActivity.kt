/*
 * Hosts the meter UI and ties metering and network access to the visible lifecycle. onCreate loads
 * saved settings and initializes the logo store before composing MeterApp. onStart resumes
 * metering and acquires Wi-Fi and multicast locks, and onStop deactivates metering, resets UDP
 * listening and releases both locks.
 */
package com.bravirix.meter

import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MeterActivity : ComponentActivity() {

    private var wifiLock: WifiManager.WifiLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.initialize(applicationContext)
        AppPreferences.shared.ensureSettingsFileExists()
        AppPreferences.shared.loadSettings()
        // These are set after loadSettings, so the panels start hidden whatever was saved.
        AppPreferences.shared.showPortSelector = false
        AppPreferences.shared.showLog = false
        LogoImageManager.initialize(applicationContext)
        MeterSerialComm.isActive = true

        setContent { MeterApp()}
    }

    override fun onStart() {
        super.onStart()
        MeterSerialComm.isActive = true
        MeterSerialComm.startMetering()

        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Each onStart creates fresh locks, which onStop releases and clears, so acquisitions stay
        // paired.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MeterApp:wifi").also {
            it.acquire()
        }
        multicastLock = wifi.createMulticastLock("MeterApp:multicast").also {
            it.acquire()
        }
    }

    override fun onStop() {
        super.onStop()
        MeterSerialComm.isActive = false
        MeterUDPClient.shared.stopAllListeningAndReset()
        wifiLock?.release()
        wifiLock = null
        multicastLock?.release()
        multicastLock = null
    }
}
