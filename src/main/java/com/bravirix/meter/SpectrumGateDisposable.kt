package com.bravirix.meter

import androidx.compose.runtime.DisposableEffectResult

// Turns the spectrum stream off when the effect leaves composition
internal class SpectrumGateDisposable(private val udpClient: MeterUDPClient) : DisposableEffectResult {

    /**
     * Mirrors SpectrumAnalyzerDisposable: disabling on dispose stops spectrum traffic after this
     * screen leaves.
     */
    override final fun dispose() {
        udpClient.setSpectrumEnabled(false)
    }
}
