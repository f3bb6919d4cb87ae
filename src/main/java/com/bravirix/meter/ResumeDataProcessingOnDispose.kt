/*
 * On dispose, resumes data processing on the shared MeterUDPClient instance.
 */
package com.bravirix.meter

import androidx.compose.runtime.DisposableEffectResult

class ResumeDataProcessingOnDispose : DisposableEffectResult {
    override fun dispose() {
        MeterUDPClient.shared.resumeDataProcessing()
    }
}
