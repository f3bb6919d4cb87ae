package com.bravirix.meter

import androidx.compose.runtime.DisposableEffectResult

// Turns the spectrum stream off when the effect leaves composition
internal class SpectrumAnalyzerDisposable(private val udpClient: MeterUDPClient) : DisposableEffectResult {

    /**
     * Runs on leaving composition or when effect keys change, so the stream never stays enabled
     * after the screen is gone.
     */
    override final fun dispose() {
        udpClient.setSpectrumEnabled(false)
    }
}
