/*
 * Stores named snapshots of the meter settings as JSON objects in one settings file, keyed by
 * preset name, next to a reserved app-settings entry. Saving, deleting and renaming each read the
 * whole file, change one key, write it back, then refresh the preset list from that same in-memory
 * object; loading only reads. presetDict turns the current AppPreferences fields into a JSON
 * object, and applyPresetDict copies such an object back, keeping any field whose key is absent or
 * whose enum value is not recognised. After applying, the settings are saved and a few values are
 * pushed to MeterUDPClient.shared, while activePresetName follows the preset the state came from.
 */
package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Reserved settings-file key — never used for user-created presets. */
private const val APP_SETTINGS_KEY_PRESETS = "appSettings"

/**
 * Saves the current settings under the trimmed name and replaces any preset already stored with
 * that name; for example "  Live  " is stored as "Live" and becomes the active preset. A blank
 * name returns silently.
 */
fun AppPreferences.saveAsPreset(name: String) {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return
    // The reserved key shares the file with presets, so a preset with this name would overwrite
    // the app settings entry.
    if (trimmed == APP_SETTINGS_KEY_PRESETS) return
    // The whole file is rewritten, so the other presets and the reserved entry must come through
    // this read unchanged; the list refresh reuses this object instead of reading the file again.
    val all = readSettingsFileInternal()
    all.put(trimmed, presetDict())
    writeSettingsFileInternal(all)
    activePresetName = trimmed
    refreshPresetList(all)
    appendLog("Preset saved: \"$trimmed\"")
}

/**
 * The name is used exactly as given, without trimming, and the file and preset list are left
 * alone; a missing key or a value that is not a JSON object is only logged and leaves every
 * setting untouched.
 */
fun AppPreferences.loadPreset(name: String) {
    val all = readSettingsFileInternal()
    val dict = all.optJSONObject(name) ?: run {
        appendLog("Preset not found: \"$name\"")
        return
    }
    // applyPresetDict saves the settings and queues the client commands before activePresetName
    // changes.
    applyPresetDict(dict)
    activePresetName = name
    appendLog("Preset loaded: \"$name\"")
}

/**
 * Deleting a name that is not present does nothing, not even a log entry; the active name is
 * cleared only when it is the preset removed.
 */
fun AppPreferences.deletePreset(name: String) {
    val all = readSettingsFileInternal()
    if (!all.has(name)) return
    all.remove(name)
    writeSettingsFileInternal(all)
    if (activePresetName == name) activePresetName = null
    refreshPresetList(all)
    appendLog("Preset deleted: \"$name\"")
}

@Throws(JSONException::class)
fun AppPreferences.renamePreset(oldName: String, newName: String) {
    // Only the new name is trimmed, and oldName must match a stored key exactly, e.g.
    // renamePreset("Live", " Studio ") moves the "Live" entry to "Studio".
    val trimmed = newName.trim()
    // The reserved key, empty names and no-op renames are rejected before the file is read. An
    // existing preset named newName is overwritten by the rename.
    if (trimmed.isEmpty() || trimmed == APP_SETTINGS_KEY_PRESETS || oldName == trimmed) return
    val all = readSettingsFileInternal()
    if (!all.has(oldName)) return
    // The value is copied before the old key is removed; with equal names this order would delete
    // the preset, which is why equal names return early above.
    all.put(trimmed, all[oldName])
    all.remove(oldName)
    writeSettingsFileInternal(all)
    // The active name follows the rename only when the renamed preset was the active one.
    if (activePresetName == oldName) activePresetName = trimmed
    refreshPresetList(all)
    appendLog("Preset renamed: \"$oldName\" → \"$trimmed\"")
}

/**
 * JSONObject.put rejects NaN and infinite doubles with JSONException, so a non-finite value in one
 * of the Double fields makes this throw.
 */
@Throws(JSONException::class)
fun AppPreferences.presetDict(): JSONObject {
    // A fresh object is built on each call, so a saved preset holds the values of this moment and
    // does not share state with AppPreferences.
    val d = JSONObject()

    d.put("halfRefreshRate", halfRefreshRate)
    d.put("thirdRefreshRate", thirdRefreshRate)
    d.put("textSize", textSize)
    d.put("showLoudness", showLoudness)
    d.put("showTimecode", showTimecode)
    d.put("autoFormat", autoFormat)
    d.put("showDialLoudness", showDialLoudness)
    d.put("dialPercentView", dialPercentView)
    d.put("dialIntegratedView", dialIntegratedView)
    d.put("dialMomentaryView", dialMomentaryView)
    d.put("loudnessIntegratedView", loudnessIntegratedView)
    d.put("loudnessRangeView", loudnessRangeView)
    d.put("loudnessMomentaryView", loudnessMomentaryView)
    d.put("showTruePeak", showTruePeak)
    d.put("showLeq", showLeq)
    d.put("leqMode", leqMode)
    d.put("leqIntegratedView", leqIntegratedView)
    d.put("leqMomentaryView", leqMomentaryView)
    d.put("loudnessGatingMode", loudnessGatingMode)
    d.put("histoEbuMode", histoEbuMode)
    d.put("histoAtscMode", histoAtscMode)
    d.put("histoMomMode", histoMomMode)
    d.put("histoWindowSec", histoWindowSec)
    d.put("userTargetLUFS", userTargetLUFS)
    d.put("userTargetLabel", userTargetLabel)
    d.put("histoHalfSpan", histoHalfSpan)
    d.put("histoEbuHistoMode", histoEbuHistoMode)
    d.put("histoAtscHistoMode", histoAtscHistoMode)
    d.put("showHistoCheckmarks", showHistoCheckmarks)
    d.put("showLevelMeter", showLevelMeter)
    d.put("showLabels", showLabels)
    d.put("showPhaseMeter", showPhaseMeter)
    d.put("showPhaseMeterText", showPhaseMeterText)
    d.put("showVectorPhase", showVectorPhase)
    d.put("showCenterPhaseMeter", showCenterPhaseMeter)
    d.put("showChaName", showChaName)
    d.put("vectorLines", vectorLines)
    d.put("colorScheme", colorScheme)
    d.put("showLtRt", showLtRt)
    d.put("showScale", showScale)
    d.put("meterStyle", meterStyle.rawValue)
    d.put("trackArrangement", trackArrangement.rawValue)
    d.put("meterOption", meterOption.rawValue)
    d.put("meterMode", meterMode.rawValue)
    d.put("meterSlabels", meterSlabels.rawValue)
    d.put("meterStereoSource", meterStereoSource.rawValue)
    // Unlike the other enum fields, this raw value is read back with optInt in applyPresetDict, so
    // it has to stay numeric.
    d.put("meterSpectroSource", meterSpectroSource.rawValue)
    d.put("lastPrefsSection", lastPrefsSection.rawValue)
    d.put("peakHoldTime", peakHoldTime)
    d.put("infinitePeakHold", infinitePeakHold)
    d.put("showPeakHold", showPeakHold)
    d.put("smoothingFactor", smoothingFactor)
    d.put("spectrumOffset", spectrumOffset)
    d.put("showSmoothed", showSmoothed)
    d.put("spectrumGrid", spectrumGrid)
    d.put("spectrumAutoLevel", spectrumAutoLevel)
    d.put("spectrumGradientPreset", spectrumGradientPreset.rawValue)
    // The labels are copied into a new JSONArray, so later edits to channelLabels do not change
    // the snapshot.
    d.put("channelLabels", JSONArray(channelLabels))
    return d
}

/**
 * Each field is guarded by has(), so a preset that lacks a key leaves that field at its current
 * value; the opt fallback is the current value too, so a key whose value cannot be read as the
 * right type also changes nothing.
 */
private fun AppPreferences.applyPresetDict(d: JSONObject) {
    // The flag stays true for the whole copy, and the finally block resets it even if a step
    // throws, such as getString on a bad label entry.
    isApplyingConstraints = true
    try {
    if (d.has("halfRefreshRate")) halfRefreshRate = d.optBoolean("halfRefreshRate", halfRefreshRate)
    if (d.has("thirdRefreshRate")) thirdRefreshRate = d.optBoolean("thirdRefreshRate", thirdRefreshRate)
    if (d.has("textSize")) textSize = d.optDouble("textSize", textSize)
    if (d.has("showLoudness")) showLoudness = d.optBoolean("showLoudness", showLoudness)
    if (d.has("showTimecode")) showTimecode = d.optBoolean("showTimecode", showTimecode)
    if (d.has("autoFormat")) autoFormat = d.optBoolean("autoFormat", autoFormat)
    if (d.has("showDialLoudness")) showDialLoudness = d.optBoolean("showDialLoudness", showDialLoudness)
    if (d.has("dialPercentView")) dialPercentView = d.optBoolean("dialPercentView", dialPercentView)
    if (d.has("dialIntegratedView")) dialIntegratedView = d.optBoolean("dialIntegratedView", dialIntegratedView)
    if (d.has("dialMomentaryView")) dialMomentaryView = d.optBoolean("dialMomentaryView", dialMomentaryView)
    if (d.has("loudnessIntegratedView")) loudnessIntegratedView = d.optBoolean("loudnessIntegratedView", loudnessIntegratedView)
    if (d.has("loudnessRangeView")) loudnessRangeView = d.optBoolean("loudnessRangeView", loudnessRangeView)
    if (d.has("loudnessMomentaryView")) loudnessMomentaryView = d.optBoolean("loudnessMomentaryView", loudnessMomentaryView)
    if (d.has("showTruePeak")) showTruePeak = d.optBoolean("showTruePeak", showTruePeak)
    if (d.has("showLeq")) showLeq = d.optBoolean("showLeq", showLeq)
    if (d.has("leqMode")) leqMode = d.optInt("leqMode", leqMode)
    if (d.has("leqIntegratedView")) leqIntegratedView = d.optBoolean("leqIntegratedView", leqIntegratedView)
    if (d.has("leqMomentaryView")) leqMomentaryView = d.optBoolean("leqMomentaryView", leqMomentaryView)
    if (d.has("loudnessGatingMode")) loudnessGatingMode = d.optInt("loudnessGatingMode", loudnessGatingMode)
    if (d.has("histoEbuMode")) histoEbuMode = d.optInt("histoEbuMode", histoEbuMode)
    if (d.has("histoAtscMode")) histoAtscMode = d.optInt("histoAtscMode", histoAtscMode)
    if (d.has("histoMomMode")) histoMomMode = d.optInt("histoMomMode", histoMomMode)
    if (d.has("histoWindowSec")) histoWindowSec = d.optDouble("histoWindowSec", histoWindowSec)
    if (d.has("userTargetLUFS")) userTargetLUFS = d.optDouble("userTargetLUFS", userTargetLUFS)
    if (d.has("userTargetLabel")) userTargetLabel = d.optString("userTargetLabel", userTargetLabel)
    if (d.has("histoHalfSpan")) histoHalfSpan = d.optInt("histoHalfSpan", histoHalfSpan)
    if (d.has("histoEbuHistoMode")) histoEbuHistoMode = d.optInt("histoEbuHistoMode", histoEbuHistoMode)
    if (d.has("histoAtscHistoMode")) histoAtscHistoMode = d.optInt("histoAtscHistoMode", histoAtscHistoMode)
    if (d.has("showHistoCheckmarks")) showHistoCheckmarks = d.optBoolean("showHistoCheckmarks", showHistoCheckmarks)
    if (d.has("showLevelMeter")) showLevelMeter = d.optBoolean("showLevelMeter", showLevelMeter)
    if (d.has("showLabels")) showLabels = d.optBoolean("showLabels", showLabels)
    if (d.has("showPhaseMeter")) showPhaseMeter = d.optBoolean("showPhaseMeter", showPhaseMeter)
    if (d.has("showPhaseMeterText")) showPhaseMeterText = d.optBoolean("showPhaseMeterText", showPhaseMeterText)
    if (d.has("showVectorPhase")) showVectorPhase = d.optBoolean("showVectorPhase", showVectorPhase)
    if (d.has("showCenterPhaseMeter")) showCenterPhaseMeter = d.optBoolean("showCenterPhaseMeter", showCenterPhaseMeter)
    if (d.has("showChaName")) showChaName = d.optBoolean("showChaName", showChaName)
    if (d.has("vectorLines")) vectorLines = d.optBoolean("vectorLines", vectorLines)
    if (d.has("colorScheme")) colorScheme = d.optBoolean("colorScheme", colorScheme)
    if (d.has("showLtRt")) showLtRt = d.optBoolean("showLtRt", showLtRt)
    if (d.has("showScale")) showScale = d.optBoolean("showScale", showScale)
    // Enum values go through fromRawValue, and a null result keeps the current setting rather than
    // resetting it.
    if (d.has("meterStyle")) {
        MeterStyle.fromRawValue(d.optString("meterStyle"))?.let { meterStyle = it }
    }
    if (d.has("trackArrangement")) {
        TrackArrangement.fromRawValue(d.optString("trackArrangement"))?.let { trackArrangement = it }
    }
    if (d.has("meterOption")) {
        MeterOption.fromRawValue(d.optString("meterOption"))?.let { meterOption = it }
    }
    if (d.has("meterMode")) {
        MeterMode.fromRawValue(d.optString("meterMode"))?.let { meterMode = it }
    }
    if (d.has("meterSlabels")) {
        MeterSLabels.fromRawValue(d.optString("meterSlabels"))?.let { meterSlabels = it }
    }
    if (d.has("meterStereoSource")) {
        MeterStereoSource.fromRawValue(d.optString("meterStereoSource"))?.let { meterStereoSource = it }
    }
    if (d.has("meterSpectroSource")) {
        MeterSpectroSource.fromRawValue(d.optInt("meterSpectroSource"))?.let { meterSpectroSource = it }
    }
    if (d.has("lastPrefsSection")) {
        PrefsSection.fromRawValue(d.optString("lastPrefsSection"))?.let { lastPrefsSection = it }
    }
    if (d.has("peakHoldTime")) peakHoldTime = d.optDouble("peakHoldTime", peakHoldTime)
    if (d.has("infinitePeakHold")) infinitePeakHold = d.optBoolean("infinitePeakHold", infinitePeakHold)
    if (d.has("showPeakHold")) showPeakHold = d.optBoolean("showPeakHold", showPeakHold)
    if (d.has("smoothingFactor")) smoothingFactor = d.optDouble("smoothingFactor", smoothingFactor)
    // spectrumOffset is a Float, so it is read as a Double, with the current value widened as the
    // fallback, and narrowed back; a stored 3.5 becomes 3.5f.
    if (d.has("spectrumOffset")) spectrumOffset = d.optDouble("spectrumOffset", spectrumOffset.toDouble()).toFloat()
    if (d.has("showSmoothed")) showSmoothed = d.optBoolean("showSmoothed", showSmoothed)
    if (d.has("spectrumGrid")) spectrumGrid = d.optBoolean("spectrumGrid", spectrumGrid)
    if (d.has("spectrumAutoLevel")) spectrumAutoLevel = d.optBoolean("spectrumAutoLevel", spectrumAutoLevel)
    if (d.has("spectrumGradientPreset")) {
        SpectrumGradientPreset.fromRawValue(d.optString("spectrumGradientPreset"))?.let { spectrumGradientPreset = it }
    }
    // Labels are replaced only when the array has exactly as many entries as defaultChannelLabels;
    // a shorter or longer array, or a missing key, keeps the current labels. The list is cleared
    // and refilled in place, so the same list object is kept.
    d.optJSONArray("channelLabels")?.let { arr ->
        if (arr.length() == AppPreferences.defaultChannelLabels.size) {
            channelLabels.clear()
            for (i in 0 until arr.length()) channelLabels.add(arr.getString(i))
        }
    }

    // Saving happens once, after every field is set, so the commands below follow the stored
    // state.
    saveSettings()

    // Push the restored state to the client, spacing the commands out on the main thread.
    val timecode = showTimecode
    val dialAnchor = showDialLoudness
    val gating = loudnessGatingMode
    val client = MeterUDPClient.shared
    // setLoudness goes out at once and the other three follow at 150, 300 and 450 ms, each 150 ms
    // after the one before, in this fixed order on the main thread.
    client.setLoudness(showLoudness)
    val handler = Handler(Looper.getMainLooper())
    handler.postDelayed({ client.setLoudnessGatingMode(gating) }, 150)
    handler.postDelayed({ client.setDialAnchor(dialAnchor) }, 300)
    handler.postDelayed({ client.setTimecodeEnabled(timecode) }, 450)
    } finally {
        isApplyingConstraints = false
        // After the flag is cleared, the previous* fields are set to the values just applied, so
        // after a load they equal the current style, labels, option and mode.
        previousMeterStyle = meterStyle
        previousMeterSlabels = meterSlabels
        previousMeterOption = meterOption
        previousMeterMode = meterMode
    }
}
