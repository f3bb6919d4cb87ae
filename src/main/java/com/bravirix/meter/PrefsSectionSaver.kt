package com.bravirix.meter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** On dispose, persists the selected section and resumes data processing. */
internal class PrefsSectionSaver(
    private val prefs: AppPreferences,
    private val selectedSection: MutableState<PrefsSection>,
) : DisposableEffectResult {
    override fun dispose() {
        // Saves the section before resuming processing, so the choice is stored whatever that call
        // does.
        prefs.setPrefsSection(selectedSection.value)
        MeterUDPClient.shared.resumeDataProcessing()
    }
}
