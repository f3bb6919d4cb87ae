package com.bravirix.meter

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, resumes data processing and turns the room selector off. */
internal class ConnectionDisposer(private val prefs: AppPreferences) : DisposableEffectResult {
    override fun dispose() {
        // Processing resumes before the room selector is switched off.
        MeterUDPClient.shared.resumeDataProcessing()
        prefs.roomSelector = false
    }
}
