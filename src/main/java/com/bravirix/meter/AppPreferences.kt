/*
 * Holds the meter app's settings as Compose snapshot state in a single object and stores them in a
 * JSON file under the app's files directory. It also keeps related settings consistent when one of
 * them changes. After the UI writes a field such as meterStyle, meterSlabels, meterOption,
 * meterMode or showLoudness, it calls the matching apply...Constraints method. That method
 * compares the field with its previous... shadow, forces dependent fields, and keeps the
 * overridden values in a snapshot so they can be restored when the user switches back. initialize
 * must run before any file access, because until then settingsFile returns null and loading and
 * saving quietly do nothing. loadSettings and saveSettings touch only the nested appSettings
 * object, so other top-level keys in the same file survive a save.
 */
package com.bravirix.meter

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared application-wide preferences store.
 *
 * Settings are persisted as JSON to
 * `<filesDir>/Preferences/UDPAudioMeter/UDPMeterAppSettings.json`.
 */
object AppPreferences {

    /**
     * Alias to the object itself, so callers can write AppPreferences.shared in the same way the
     * code uses MeterUDPClient.shared.
     */
    val shared: AppPreferences = this

    /**
     * Stays null until initialize runs; settingsFile returns null while it is unset, which turns
     * every read into an empty object and every write into a no-op.
     */
    private var appContext: Context? = null

    /**
     * Only the first call takes effect. It keeps the application context, which lives as long as
     * the process, rather than the possibly shorter-lived context that was passed in.
     */
    fun initialize(context: Context) {
        // Later calls are ignored, even when they pass a different context.
        if (appContext != null) return
        appContext = context.applicationContext
    }

    // ─── Live meter settings ───────────────────────────────────────────────
    var meterStyle by mutableStateOf(MeterStyle.CLASSIC)
    /**
     * Shadow of meterStyle that lets applyMeterStyleConstraints tell a real change from a repeat
     * call. It starts as null here and is set to the default style in the init block further down.
     */
    var previousMeterStyle: MeterStyle? by mutableStateOf(null)
    var meterSpectroSource by mutableStateOf(MeterSpectroSource.CH2)
    var gonioScopeMode by mutableStateOf(GonioScopeMode.VU)

    // ─── Connection ──────────────────────────────────────────────────────────
    var multicastHost by mutableStateOf("239.255.0.1")
    /**
     * The multicast host and port are not among the keys saveSettings writes, so both start from
     * these defaults on every launch; the unicast host and port are persisted.
     */
    var multicastPort by mutableStateOf(5000)
    var unicastHost by mutableStateOf("10.1.0.1")
    var unicastPort by mutableStateOf(6000)
    var lastConnectedServerID by mutableStateOf("")
    var lastLocalShmemPort by mutableStateOf(0)
    var showPortSelector by mutableStateOf(false)
    /**
     * showPortSelector, showLog and showingPreferences are not written by saveSettings, so they
     * always start false.
     */
    var showLog by mutableStateOf(false)
    var showingPreferences by mutableStateOf(false)

    // ─── Advanced ─────────────────────────────────────────────────────────────
    var debugConn by mutableStateOf(false)
    /**
     * halfRefreshRate and thirdRefreshRate are saved and loaded as independent booleans; nothing
     * in this object relates the two.
     */
    var halfRefreshRate by mutableStateOf(false)
    var thirdRefreshRate by mutableStateOf(true)
    /**
     * Not persisted; it resets to false on each start.
     */
    var roomSelector by mutableStateOf(false)

    // ─── Histogram settings ────────────────────────────────────────────────────
    var histoEbuMode by mutableStateOf(2)
    var histoAtscMode by mutableStateOf(1)
    var histoMomMode by mutableStateOf(0)
    var histoHalfSpan by mutableStateOf(10)
    var showHistoCheckmarks by mutableStateOf(true)
    var histoEbuHistoMode by mutableStateOf(2)
    var histoAtscHistoMode by mutableStateOf(2)
    /**
     * Kept as a Double and read back with optDouble, so a whole number stored in JSON (for example
     * 480) still loads as 480.0.
     */
    var histoWindowSec by mutableStateOf(480.0)
    var userTargetLUFS by mutableStateOf(0.0)
    var userTargetLabel by mutableStateOf("")

    // ─── Display ───────────────────────────────────────────────────────────────
    var textSize by mutableStateOf(17.0)
    var keepScreenAwake by mutableStateOf(false)
    var showTimecode by mutableStateOf(false)
    var autoFormat by mutableStateOf(true)
    /**
     * Toggling this flag is what applyLoudnessOptionsConstraints reacts to, through the
     * previousShowLoudness shadow.
     */
    var showLoudness by mutableStateOf(true)
    var showDialLoudness by mutableStateOf(true)
    /**
     * One of the twelve values captured in LoudnessOptionsSnapshot while loudness is hidden.
     */
    var loudnessGatingMode by mutableStateOf(0)
    var showLevelMeter by mutableStateOf(true)
    var showLabels by mutableStateOf(true)
    var showPhaseMeter by mutableStateOf(true)
    var showPhaseMeterText by mutableStateOf(true)
    var showVectorPhase by mutableStateOf(true)
    var showCenterPhaseMeter by mutableStateOf(true)
    var showChaName by mutableStateOf(true)
    var vectorLines by mutableStateOf(false)
    var colorScheme by mutableStateOf(false)
    var showLtRt by mutableStateOf(false)
    var showScale by mutableStateOf(true)
    /**
     * Always saved and loaded, even when availableArrangement offers no choice for the current
     * style and mode.
     */
    var trackArrangement by mutableStateOf(TrackArrangement.SMPTE)

    // ─── Loudness dial ───────────────────────────────────────────────────────
    var dialPercentView by mutableStateOf(false)
    var dialIntegratedView by mutableStateOf(true)
    var dialMomentaryView by mutableStateOf(true)
    var loudnessIntegratedView by mutableStateOf(true)
    var loudnessRangeView by mutableStateOf(true)
    var loudnessMomentaryView by mutableStateOf(true)
    /**
     * Unlike the neighbouring loudness flags, showTruePeak is not part of LoudnessOptionsSnapshot,
     * so hiding and re-showing loudness never restores it.
     */
    var showTruePeak by mutableStateOf(false)
    var leqView by mutableStateOf(true)
    var leqMomentaryView by mutableStateOf(false)
    var leqIntegratedView by mutableStateOf(true)
    var showLeq by mutableStateOf(true)
    var leqMode by mutableStateOf(2)

    // ─── UI state ─────────────────────────────────────────────────────────────
    var showingHelp by mutableStateOf(false)
    /**
     * meterOption and meterMode are watched by the constraint methods; writing either directly
     * skips those rules until the matching apply method runs.
     */
    var meterOption by mutableStateOf(MeterOption.ALL)
    var meterMode by mutableStateOf(MeterMode.Surround)
    var atmosFormat by mutableStateOf(AtmosFormat.F704)
    var surroundFormat by mutableStateOf(SurroundFormat.F51)

    /**
     * Change counter with no persisted value. applyAtmosFormat, applySurroundFormat and
     * applyAutoFormat bump it whenever the format or mode changes, and because it is Compose
     * state, anything reading it recomposes on each bump.
     */
    var labelVersion by mutableStateOf(0)
    var meterSlabels by mutableStateOf(MeterSLabels.DBFS)
    var meterStereoSource by mutableStateOf(MeterStereoSource.ST12)

    var showSmoothed by mutableStateOf(true)
    var spectrumGrid by mutableStateOf(true)
    var smoothingFactor by mutableStateOf(0.9)
    /**
     * Holds a primitive float state rather than a boxed one. It is saved as a JSON number and read
     * back through optDouble and toFloat.
     */
    var spectrumOffset by mutableFloatStateOf(30f)
    /**
     * meterSpectroAck, showPeakDecay and resetTrigger are not written by saveSettings, so they
     * start from their defaults each launch.
     */
    var meterSpectroAck by mutableStateOf(false)
    var spectrumAutoLevel by mutableStateOf(true)
    var spectrumGradientPreset by mutableStateOf(SpectrumGradientPreset.CLASSIC)
    var peakHoldTime by mutableStateOf(2.5)
    var infinitePeakHold by mutableStateOf(false)
    /**
     * Cleared together with infinitePeakHold whenever the VU style, the VU scale or the AVERAGE
     * option is entered, and restored from a snapshot on leaving it.
     */
    var showPeakHold by mutableStateOf(true)
    var showPeakDecay by mutableStateOf(true)
    var resetTrigger by mutableStateOf(false)

    // ─── Channel labels ──────────────────────────────────────────────────────
    val defaultChannelLabels = listOf(
        "Left", "Right", "Center", "LFE", "Lss", "Rss", "Lrs", "Rrs",
        "Lw", "Rw", "Ltf", "Rtf", "Ltm", "Rtm", "Ltr", "Rtr"
    )
    /**
     * Editable list of 16 labels seeded from the defaults. loadSettings replaces it only when the
     * saved array has exactly 16 entries.
     */
    val channelLabels = mutableStateListOf<String>().apply { addAll(defaultChannelLabels) }

    /**
     * Abbreviations keyed by default label name. shortLabel consults this map only while the label
     * at an index still equals its default.
     */
    private val shortLabels = mapOf(
        "Left" to "L", "Right" to "R", "Center" to "C", "LFE" to "LFE",
        "Lss" to "Ls", "Rss" to "Rs", "Lrs" to "Lrs", "Rrs" to "Rrs",
        "Lw" to "Lw", "Rw" to "Rw",
        "Ltf" to "Ltf", "Rtf" to "Rtf", "Ltm" to "Ltm", "Rtm" to "Rtm",
        "Ltr" to "Ltr", "Rtr" to "Rtr"
    )

    /**
     * Out-of-range indices get a one-based fallback name: index 16 gives "Ch17" and index -1 gives
     * "Ch0".
     */
    fun label(index: Int): String =
        if (index >= 0 && index < channelLabels.size) channelLabels[index] else "Ch${index + 1}"

    /**
     * Restores the 16 defaults and writes the file at once, unlike most setters here, which leave
     * saving to the caller.
     */
    fun resetChannelLabels() {
        channelLabels.clear()
        channelLabels.addAll(defaultChannelLabels)
        saveSettings()
    }

    /**
     * For example, index 4 with its default "Lss" returns "Ls", while a renamed label comes back
     * unchanged. Typing "Left" at index 1, whose default is "Right", also returns "Left", because
     * the label is compared with that index's own default.
     */
    fun shortLabel(index: Int): String {
        if (index < 0 || index >= channelLabels.size) return "Ch${index + 1}"
        val label = channelLabels[index]
        return if (label == defaultChannelLabels[index]) (shortLabels[label] ?: label) else label
    }

    // ─── Presets ──────────────────────────────────────────────────────────────
    var savedPresets: SnapshotStateList<String> = mutableStateListOf()
        /**
         * Only code in this module may replace the list; refreshPresetList refills it in place
         * from the top-level keys of the settings file.
         */
        internal set
    /**
     * Not persisted by saveSettings, so no preset is active after a restart.
     */
    var activePresetName: String? by mutableStateOf(null)

    // ─── Preferences window state ───────────────────────────────────────────────
    var lastPrefsSection: PrefsSection by mutableStateOf(PrefsSection.DISPLAY)
        /**
         * Written from outside this object only through setPrefsSection, or by the module's own
         * code.
         */
        internal set

    /**
     * Saves only on a real change, so selecting the same section again costs no file write.
     */
    fun setPrefsSection(section: PrefsSection) {
        if (lastPrefsSection == section) return
        lastPrefsSection = section
        saveSettings()
    }

    // ─── Dependency tracking & preparation ──────────────────────────────
    internal var isApplyingConstraints = false
    /**
     * Runs after the properties above are initialized in declaration order, so meterStyle already
     * holds CLASSIC. Matching the shadow to it makes applyMeterStyleConstraints a no-op until the
     * style actually changes.
     */
    init {
        previousMeterStyle = meterStyle
    }
    /**
     * Values overridden when the VU style is entered, kept until the style leaves VU. It lives in
     * memory only and is never saved to the file.
     */
    private var meterStyleSnapshot: MeterStyleSnapshot? = null
    /**
     * Shadow for applyMeterLabelsConstraints, also realigned by applyMeterStyleConstraints and
     * loadSettings, so changes those methods make are not seen as user edits.
     */
    internal var previousMeterSlabels: MeterSLabels? = meterSlabels

    internal var previousMeterOption: MeterOption? = meterOption
    private var meterOptionSnapshot: MeterOptionSnapshot? = null
    private var meterSlabelsSnapshot: MeterSlabelsSnapshot? = null

    /**
     * Shadow for applyMeterModeConstraints. applyMeterStyleConstraints and applyAutoFormat set it
     * directly when they change the mode, which keeps this method from reacting to those changes.
     */
    internal var previousMeterMode: MeterMode? = meterMode
    private var meterModeSnapshot: MeterModeSnapshot? = null

    internal var previousShowLoudness: Boolean? = showLoudness
    /**
     * Non-null only while loudness is hidden. Unlike the other snapshots, saveSettings writes it
     * to the file, and loadSettings rebuilds it from the file.
     */
    internal var loudnessOptionsSnapshot: LoudnessOptionsSnapshot? = null

    // Available Styles
    val availableSurround: List<SurroundFormat>
        get() = if (meterStyle == MeterStyle.VU) listOf(SurroundFormat.F50)
        else SurroundFormat.entries

    /**
     * Branch order matters: the hardware-and-MODERN case must come before plain MODERN. For
     * example, MODERN gives Surround and Surround7 when MeterUDPClient reports a hardware meter,
     * and Stereo, Surround and Atmos otherwise. CLASSIC with a hardware meter gives Mono, Stereo,
     * Surround and Surround7. The VU, SPECTRO and HISTO branches ignore the hardware flag.
     */
    val availableModes: List<MeterMode>
        get() = when {
            MeterUDPClient.shared.isHardwareMeter && meterStyle == MeterStyle.MODERN -> listOf(MeterMode.Surround, MeterMode.Surround7)
            meterStyle == MeterStyle.MODERN -> listOf(MeterMode.Stereo, MeterMode.Surround, MeterMode.Atmos)
            meterStyle == MeterStyle.VU -> listOf(MeterMode.Mix, MeterMode.Stereo, MeterMode.Surround)
            meterStyle == MeterStyle.SPECTRO -> emptyList()
            meterStyle == MeterStyle.HISTO -> emptyList()
            MeterUDPClient.shared.isHardwareMeter -> listOf(MeterMode.Mono, MeterMode.Stereo, MeterMode.Surround, MeterMode.Surround7)
            else -> listOf(MeterMode.Mono, MeterMode.Stereo, MeterMode.Surround, MeterMode.Atmos)
        }

    /**
     * Ignores the hardware flag and is used only by applyAutoFormat. SPECTRO and HISTO fall into
     * the else branch here and get six modes, whereas availableModes gives them none.
     */
    val availableModesAuto: List<MeterMode>
        get() = when {
            meterStyle == MeterStyle.MODERN -> listOf(MeterMode.Stereo, MeterMode.Surround, MeterMode.Surround7, MeterMode.Atmos, MeterMode.Atmos9)
            meterStyle == MeterStyle.VU -> listOf(MeterMode.Mix, MeterMode.Stereo, MeterMode.Surround)
            else -> listOf(MeterMode.Mono, MeterMode.Stereo, MeterMode.Surround, MeterMode.Surround7, MeterMode.Atmos, MeterMode.Atmos9)
        }

    /**
     * For the VU style, every scale is offered in Mix mode and only the VU scale in any other
     * mode; SPECTRO and HISTO get none.
     */
    val availableScales: List<MeterSLabels>
        get() {
            if (meterStyle == MeterStyle.VU && meterMode == MeterMode.Mix) return MeterSLabels.entries
            else if (meterStyle == MeterStyle.VU) return listOf(MeterSLabels.VU)
            if (meterStyle == MeterStyle.SPECTRO) return emptyList()
            if (meterStyle == MeterStyle.HISTO) return emptyList()
            return MeterSLabels.entries
        }

    /**
     * The VU scale limits the choice to AVERAGE in any style, so VU style in Mix mode with the VU
     * scale still offers only AVERAGE.
     */
    val availableOptions: List<MeterOption>
        get() {
            if (meterStyle == MeterStyle.VU) {
                if (meterSlabels == MeterSLabels.VU) return listOf(MeterOption.AVERAGE)
                if (meterMode == MeterMode.Mix) return MeterOption.entries
                return listOf(MeterOption.AVERAGE)
            }
            if (meterStyle == MeterStyle.SPECTRO) return emptyList()
            if (meterStyle == MeterStyle.HISTO) return emptyList()
            if (meterSlabels == MeterSLabels.VU) return listOf(MeterOption.AVERAGE)
            return MeterOption.entries
        }

    /**
     * A choice between ITU and SMPTE is offered only for the MODERN or CLASSIC style in Surround
     * or Surround7 mode; every other combination gets an empty list.
     */
    val availableArrangement: List<TrackArrangement>
        get() {
            val hasChoice = (meterStyle == MeterStyle.MODERN && (meterMode == MeterMode.Surround || meterMode == MeterMode.Surround7)) ||
                (meterStyle == MeterStyle.CLASSIC && (meterMode == MeterMode.Surround || meterMode == MeterMode.Surround7))
            if (!hasChoice) return emptyList()
            return listOf(TrackArrangement.ITU, TrackArrangement.SMPTE)
        }

    /**
     * Call after meterStyle changes. The isApplyingConstraints flag makes other apply methods
     * return at once while this one writes dependent fields. A null shadow makes oldStyle equal
     * the new style, so neither the VU entry branch nor the VU exit branch runs.
     */
    fun applyMeterStyleConstraints() {
        if (isApplyingConstraints) return
        if (previousMeterStyle == meterStyle) return
        isApplyingConstraints = true
        try {
            val oldStyle = previousMeterStyle ?: meterStyle
            previousMeterStyle = meterStyle
            // Captured before constrainedMeterMode changes it, so the VU snapshot keeps the mode
            // the user had. For example, it keeps Atmos rather than the Surround that VU forces.
            val currentMode = meterMode

            val newMode = constrainedMeterMode(meterStyle, oldStyle, meterMode)
            if (meterMode != newMode) {
                meterMode = newMode
                // Moving the mode shadow along with the mode means applyMeterModeConstraints will
                // not treat this as a user change. Going from CLASSIC in Mono to VU therefore
                // lands in Mix without restoring the phase-meter flags.
                previousMeterMode = newMode
            }
            if (meterStyle == MeterStyle.VU && oldStyle != MeterStyle.VU) {
                // Taken only when no snapshot exists yet, so an earlier capture is never
                // overwritten.
                if (meterStyleSnapshot == null) meterStyleSnapshot = MeterStyleSnapshot(meterSlabels, meterOption, showPeakHold, infinitePeakHold, currentMode)
                meterSlabels = MeterSLabels.VU
                meterOption = MeterOption.AVERAGE
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldStyle == MeterStyle.VU && meterStyle != MeterStyle.VU) {
                // Leaving VU restores the captured scale, peak-hold flags and mode. Without a
                // snapshot the mode becomes Surround, which is also what constrainedMeterMode
                // returned.
                meterStyleSnapshot?.let {
                    meterSlabels = it.meterSlabels
                    meterOption = it.meterOption
                    showPeakHold = it.showPeakHold
                    infinitePeakHold = it.infinitePeakHold
                    meterMode = it.meterMode
                    previousMeterMode = it.meterMode
                } ?: run {
                    meterMode = MeterMode.Surround
                }
                // Runs after the restore, so the option on leaving VU always ends as ALL whatever
                // the snapshot held, and the snapshot is then discarded.
                meterOption = MeterOption.ALL
                meterStyleSnapshot = null
            }
            // Realigning both shadows stops applyMeterLabelsConstraints and
            // applyMeterOptionConstraints from reacting to the values forced above. Their own
            // snapshots are therefore not taken for style-driven changes.
            previousMeterSlabels = meterSlabels
            previousMeterOption = meterOption
        } finally {
            isApplyingConstraints = false
        }
    }

    /**
     * Call after meterSlabels changes. Entering the VU scale forces AVERAGE and clears peak hold.
     * Leaving it restores them only when the style is not VU, so under the VU style the snapshot
     * stays in place.
     */
    fun applyMeterLabelsConstraints() {
        if (isApplyingConstraints) return
        if (previousMeterSlabels == meterSlabels) return
        isApplyingConstraints = true
        try {
            val oldLabels = previousMeterSlabels ?: meterSlabels
            previousMeterSlabels = meterSlabels
            if (meterSlabels == MeterSLabels.VU && oldLabels != MeterSLabels.VU) {
                if (meterSlabelsSnapshot == null) {
                    meterSlabelsSnapshot = MeterSlabelsSnapshot(meterOption, showPeakHold, infinitePeakHold)
                }
                meterOption = MeterOption.AVERAGE
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldLabels == MeterSLabels.VU && meterSlabels != MeterSLabels.VU && meterStyle != MeterStyle.VU) {
                meterSlabelsSnapshot?.let {
                    meterOption = it.meterOption
                    showPeakHold = it.showPeakHold
                    infinitePeakHold = it.infinitePeakHold
                }
                meterSlabelsSnapshot = null
            }
            // Realigned so that applyMeterOptionConstraints does not capture its own snapshot for
            // the AVERAGE forced here.
            previousMeterOption = meterOption
        } finally {
            isApplyingConstraints = false
        }
    }

    /**
     * Keeps the local setting and MeterUDPClient in step but does not save. loadSettings sets only
     * the local field and does not forward it to the client.
     */
    fun setGonioScope(scope: GonioScopeMode) {
        if (gonioScopeMode == scope) return
        gonioScopeMode = scope
        MeterUDPClient.shared.gonioScopeMode = scope
    }

    /**
     * Call after meterOption changes. AVERAGE clears both peak-hold flags and keeps their earlier
     * values; leaving AVERAGE restores them and drops the snapshot.
     */
    fun applyMeterOptionConstraints() {
        if (isApplyingConstraints) return
        if (previousMeterOption == meterOption) return
        isApplyingConstraints = true
        try {
            val newVal = meterOption
            val oldVal = previousMeterOption ?: meterOption
            previousMeterOption = newVal

            if (newVal == MeterOption.AVERAGE && oldVal != MeterOption.AVERAGE) {
                if (meterOptionSnapshot == null) meterOptionSnapshot = MeterOptionSnapshot(showPeakHold, infinitePeakHold)
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldVal == MeterOption.AVERAGE && newVal != MeterOption.AVERAGE) {
                meterOptionSnapshot?.let {
                    showPeakHold = it.showPeakHold
                    infinitePeakHold = it.infinitePeakHold
                }
                meterOptionSnapshot = null
            }
        } finally {
            isApplyingConstraints = false
        }
    }

    /**
     * Call after meterMode changes. Mono turns off the three phase displays after keeping their
     * values, and any other mode entered from Mono restores them.
     */
    fun applyMeterModeConstraints() {
        if (isApplyingConstraints) return
        if (previousMeterMode == meterMode) return
        isApplyingConstraints = true
        try {
            val newVal = meterMode
            val oldVal = previousMeterMode ?: meterMode
            previousMeterMode = newVal

            if (newVal == MeterMode.Mono && oldVal != MeterMode.Mono) {
                if (meterModeSnapshot == null) meterModeSnapshot = MeterModeSnapshot(
                    showPhaseMeter, showPhaseMeterText, showVectorPhase)
                showPhaseMeter = false
                showPhaseMeterText = false
                showVectorPhase = false
            } else if (oldVal == MeterMode.Mono && newVal != MeterMode.Mono) {
                meterModeSnapshot?.let {
                    showPhaseMeter = it.showPhaseMeter
                    showPhaseMeterText = it.showPhaseMeterText
                    showVectorPhase = it.showVectorPhase
                }
                meterModeSnapshot = null
            }
        } finally {
            isApplyingConstraints = false
        }
    }

    /**
     * Sets the mode directly and then runs the mode constraints, which compare it with
     * previousMeterMode; they do nothing if another apply method is running.
     */
    fun applyAtmosFormat(format: AtmosFormat) {
        atmosFormat = format
        meterMode = format.meterMode
        labelVersion += 1
        applyMeterModeConstraints()
    }

    /**
     * Same sequence as applyAtmosFormat, driven by the surround format's mode instead.
     */
    fun applySurroundFormat(format: SurroundFormat) {
        surroundFormat = format
        meterMode = format.meterMode
        labelVersion += 1
        applyMeterModeConstraints()
    }

    /**
     * Acts only while autoFormat is on. Each preferred value the incoming format carries is
     * applied only when it differs from the current one, and every applied change bumps
     * labelVersion. A mode change here moves previousMeterMode too and does not run
     * applyMeterModeConstraints, so no phase-meter snapshot is taken.
     */
    fun applyAutoFormat(format: MeterUDPClient.ChannelFormat) {
        if (!autoFormat) return
        format.preferredAtmosFormat?.let {
            if (it != atmosFormat) { atmosFormat = it; labelVersion += 1 }
        }
        format.preferredSurroundFormat?.let {
            if (it != surroundFormat) { surroundFormat = it; labelVersion += 1 }
        }
        format.preferredMeterMode?.let { preferredMode ->
            var target = preferredMode
            if (target !in availableModesAuto) {
                // Ranks modes from fewest to most channels in this list; an unavailable mode falls
                // back to the nearest available mode at or below it.
                val fallbackOrder = listOf(MeterMode.Mono, MeterMode.Stereo, MeterMode.Mix, MeterMode.Surround, MeterMode.Surround7, MeterMode.Atmos, MeterMode.Atmos9)
                // A mode missing from the list gives -1, which is raised to 0, leaving Mono as the
                // only candidate.
                val index = fallbackOrder.indexOf(target).coerceAtLeast(0)
                // Worked example: Atmos9 under the VU style has index 6, so the candidates run
                // from Atmos9 down to Mono, and the first one available is Surround.
                val fallbackCandidates = fallbackOrder.subList(0, index + 1).reversed()
                // If no lower mode is available, the first auto mode is used. For example, Mono
                // under MODERN becomes Stereo. The original target is kept only when
                // availableModesAuto is empty.
                target = fallbackCandidates.firstOrNull { it in availableModesAuto } ?: availableModesAuto.firstOrNull() ?: target
            }
            if (meterMode != target) {
                meterMode = target
                previousMeterMode = target
                labelVersion += 1
            }
        }
    }

    /**
     * Entering VU keeps Stereo, maps Surround, Surround7, Atmos and Atmos9 to Surround, and maps
     * everything else to Mix. Leaving VU always gives Surround. Any switch to MODERN from a style
     * other than VU turns Stereo or Mono into Surround. Other changes keep the current mode.
     */
    private fun constrainedMeterMode(newStyle: MeterStyle, oldStyle: MeterStyle, currentMode: MeterMode): MeterMode = when {
        newStyle == MeterStyle.VU && oldStyle != MeterStyle.VU -> {
            when (currentMode) {
                MeterMode.Stereo -> MeterMode.Stereo
                MeterMode.Surround, MeterMode.Surround7, MeterMode.Atmos, MeterMode.Atmos9 -> MeterMode.Surround
                else -> MeterMode.Mix
            }
        }
        oldStyle == MeterStyle.VU && newStyle != MeterStyle.VU -> {
            MeterMode.Surround
        }
        newStyle == MeterStyle.MODERN -> {
            when (currentMode) {
                MeterMode.Stereo, MeterMode.Mono -> MeterMode.Surround
                else -> currentMode
            }
        }
        else -> currentMode
    }

    /**
     * Each of the first four snapshot classes holds exactly the values its apply method forces on
     * entry and writes back on exit.
     */
    data class MeterStyleSnapshot(val meterSlabels: MeterSLabels, val meterOption: MeterOption, val showPeakHold: Boolean, val infinitePeakHold: Boolean, val meterMode: MeterMode)
    data class MeterSlabelsSnapshot(val meterOption: MeterOption, val showPeakHold: Boolean, val infinitePeakHold: Boolean)
    data class MeterOptionSnapshot(val showPeakHold: Boolean, val infinitePeakHold: Boolean)
    data class MeterModeSnapshot(val showPhaseMeter: Boolean, val showPhaseMeterText: Boolean, val showVectorPhase: Boolean)
    /**
     * Twelve loudness values recorded when loudness is hidden; the same values are written under
     * the snap_ keys of the settings file.
     */
    data class LoudnessOptionsSnapshot(val showDialLoudness: Boolean, val loudnessGatingMode: Int, val dialPercentView: Boolean, val dialIntegratedView: Boolean, val dialMomentaryView: Boolean, val loudnessIntegratedView: Boolean, val loudnessRangeView: Boolean, val loudnessMomentaryView: Boolean, val showLeq: Boolean, val leqMode: Int, val leqIntegratedView: Boolean, val leqMomentaryView: Boolean)

    /**
     * Call after showLoudness changes. Hiding changes no field and only records the current
     * values. Showing again writes those values back, which undoes any edits made to them while
     * loudness was hidden.
     */
    fun applyLoudnessOptionsConstraints() {
        if (isApplyingConstraints) return
        if (previousShowLoudness == showLoudness) return
        isApplyingConstraints = true
        try {
            val newVal = showLoudness
            previousShowLoudness = newVal

            if (!newVal) {
                // Only the first capture counts, so hiding twice in a row keeps the earlier
                // values.
                if (loudnessOptionsSnapshot == null) {
                    loudnessOptionsSnapshot = LoudnessOptionsSnapshot(
                        showDialLoudness, loudnessGatingMode,
                        dialPercentView, dialIntegratedView, dialMomentaryView,
                        loudnessIntegratedView, loudnessRangeView, loudnessMomentaryView,
                        showLeq, leqMode, leqIntegratedView, leqMomentaryView)
                }
            } else {
                loudnessOptionsSnapshot?.let {
                    showDialLoudness = it.showDialLoudness
                    loudnessGatingMode = it.loudnessGatingMode
                    dialPercentView = it.dialPercentView
                    dialIntegratedView = it.dialIntegratedView
                    dialMomentaryView = it.dialMomentaryView
                    loudnessIntegratedView = it.loudnessIntegratedView
                    loudnessRangeView = it.loudnessRangeView
                    loudnessMomentaryView = it.loudnessMomentaryView
                    showLeq = it.showLeq
                    leqMode = it.leqMode
                    leqIntegratedView = it.leqIntegratedView
                    leqMomentaryView = it.leqMomentaryView
                }
                loudnessOptionsSnapshot = null
            }
        } finally {
            isApplyingConstraints = false
        }
    }

    // ─── Persistence (JSON file) ──────────────────────────────
    private const val APP_SETTINGS_KEY = "appSettings"
    private const val SETTINGS_FILE_NAME = "UDPMeterAppSettings.json"

    /**
     * Recreates the directory when needed on each call; the result of mkdirs is ignored, and a
     * failure shows up only as a swallowed write error.
     */
    private fun settingsFile(): File? {
        val context = appContext ?: return null
        val dir = File(context.filesDir, "Preferences/UDPAudioMeter")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, SETTINGS_FILE_NAME)
    }

    /**
     * A missing file, unreadable text or malformed JSON all yield an empty object. A save after
     * such a read therefore writes a file that holds only the appSettings key.
     */
    private fun readSettingsFile(): JSONObject {
        val file = settingsFile() ?: return JSONObject()
        if (!file.exists()) return JSONObject()
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * Write errors are swallowed, so a failed save leaves the in-memory settings unchanged and
     * reports nothing.
     */
    private fun writeSettingsFile(dict: JSONObject) {
        val file = settingsFile() ?: return
        try {
            file.writeText(dict.toString())
        } catch (_: Exception) {
            // best-effort persistence
        }
    }

    /**
     * Settings are persisted lazily; no default bundled file is used here.
     */
    fun ensureSettingsFileExists() {
        // Only logs when the file is absent and never creates it; the file first appears on the
        // first saveSettings call.
        val file = settingsFile() ?: return
        if (file.exists()) return
        // No default resource shipped; settings live in code defaults.
        appendLog("No default settings bundled — starting with in-code defaults.")
    }

    /**
     * The guard flag is held for the whole load, so constraint methods return at once if they are
     * called during it. The finally block then sets every shadow to the loaded value, which makes
     * the loaded values the baseline. For example, loading a stored VU style does not run the VU
     * entry logic.
     */
    fun loadSettings() {
        isApplyingConstraints = true
        try {
        val all = readSettingsFile()
        // Prefer the nested dict, fall back to flat keys.
        val d = all.optJSONObject(APP_SETTINGS_KEY) ?: all
        // Returning here still runs the finally block, but refreshPresetList is skipped, so
        // savedPresets keeps its earlier contents.
        if (d.length() == 0) {
            appendLog("No saved settings found.")
            return
        }

        // A string setting is applied only when optStringOrNull yields a value; otherwise the
        // in-code default stays.
        d.optStringOrNull("unicastHost")?.let { unicastHost = it }
        d.optStringOrNull("lastConnectedServerID")?.let { lastConnectedServerID = it }
        // Each has() check leaves the current value when a key is absent, and the fallback
        // argument to optInt covers a value that cannot be converted.
        if (d.has("lastLocalShmemPort")) lastLocalShmemPort = d.optInt("lastLocalShmemPort", lastLocalShmemPort)
        if (d.has("debugConn")) debugConn = d.optBoolean("debugConn", debugConn)
        if (d.has("halfRefreshRate")) halfRefreshRate = d.optBoolean("halfRefreshRate", halfRefreshRate)
        if (d.has("thirdRefreshRate")) thirdRefreshRate = d.optBoolean("thirdRefreshRate", thirdRefreshRate)
        if (d.has("unicastPort")) unicastPort = d.optInt("unicastPort", unicastPort)
        if (d.has("textSize")) textSize = d.optDouble("textSize", textSize)
        if (d.has("showLoudness")) showLoudness = d.optBoolean("showLoudness", showLoudness)
        if (d.has("keepScreenAwake")) keepScreenAwake = d.optBoolean("keepScreenAwake", keepScreenAwake)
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
        d.optStringOrNull("userTargetLabel")?.let { userTargetLabel = it }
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

        // Enum settings are stored as raw values, and a value that fromRawValue does not recognise
        // leaves the field unchanged.
        d.optStringOrNull("meterStyle")?.let { MeterStyle.fromRawValue(it)?.let { v -> meterStyle = v } }
        d.optStringOrNull("trackArrangement")?.let { TrackArrangement.fromRawValue(it)?.let { v -> trackArrangement = v } }
        d.optStringOrNull("meterOption")?.let { MeterOption.fromRawValue(it)?.let { v -> meterOption = v } }
        d.optStringOrNull("meterMode")?.let { MeterMode.fromRawValue(it)?.let { v -> meterMode = v } }
        d.optStringOrNull("atmosFormat")?.let { AtmosFormat.fromRawValue(it)?.let { v -> atmosFormat = v } }
        d.optStringOrNull("surroundFormat")?.let { SurroundFormat.fromRawValue(it)?.let { v -> surroundFormat = v } }
        d.optStringOrNull("meterSlabels")?.let { MeterSLabels.fromRawValue(it)?.let { v -> meterSlabels = v } }
        d.optStringOrNull("meterStereoSource")?.let { MeterStereoSource.fromRawValue(it)?.let { v -> meterStereoSource = v } }
        d.optStringOrNull("gonioScopeMode")?.let { GonioScopeMode.fromRawValue(it)?.let { v -> gonioScopeMode = v } }
        // Stored as an integer raw value, unlike the other enums here, which are stored as
        // strings.
        if (d.has("meterSpectroSource")) d.optInt("meterSpectroSource").let { MeterSpectroSource.fromRawValue(it)?.let { v -> meterSpectroSource = v } }
        d.optStringOrNull("lastPrefsSection")?.let { PrefsSection.fromRawValue(it)?.let { v -> lastPrefsSection = v } }

        if (d.has("peakHoldTime")) peakHoldTime = d.optDouble("peakHoldTime", peakHoldTime)
        if (d.has("infinitePeakHold")) infinitePeakHold = d.optBoolean("infinitePeakHold", infinitePeakHold)
        if (d.has("showPeakHold")) showPeakHold = d.optBoolean("showPeakHold", showPeakHold)
        if (d.has("smoothingFactor")) smoothingFactor = d.optDouble("smoothingFactor", smoothingFactor)
        // Read through optDouble and narrowed to Float, matching the float state that holds it.
        if (d.has("spectrumOffset")) spectrumOffset = d.optDouble("spectrumOffset", spectrumOffset.toDouble()).toFloat()
        if (d.has("showSmoothed")) showSmoothed = d.optBoolean("showSmoothed", showSmoothed)
        if (d.has("spectrumGrid")) spectrumGrid = d.optBoolean("spectrumGrid", spectrumGrid)
        if (d.has("spectrumAutoLevel")) spectrumAutoLevel = d.optBoolean("spectrumAutoLevel", spectrumAutoLevel)
        d.optStringOrNull("spectrumGradientPreset")?.let { SpectrumGradientPreset.fromRawValue(it)?.let { v -> spectrumGradientPreset = v } }

        val labels = d.optJSONArray("channelLabels")
        // An array of any length other than 16, or a missing one, keeps the current labels.
        if (labels != null && labels.length() == defaultChannelLabels.size) {
            channelLabels.clear()
            for (i in 0 until labels.length()) channelLabels.add(labels.getString(i))
        }

        // The snapshot is rebuilt only when the saved marker is true. Each snap_ value falls back
        // to the live value that was just loaded.
        if (d.optBoolean("snap_loudnessActive", false)) {
            loudnessOptionsSnapshot = LoudnessOptionsSnapshot(
                d.optBoolean("snap_showDialLoudness", showDialLoudness),
                d.optInt("snap_loudnessGatingMode", loudnessGatingMode),
                d.optBoolean("snap_dialPercentView", dialPercentView),
                d.optBoolean("snap_dialIntegratedView", dialIntegratedView),
                d.optBoolean("snap_dialMomentaryView", dialMomentaryView),
                d.optBoolean("snap_loudnessIntegratedView", loudnessIntegratedView),
                d.optBoolean("snap_loudnessRangeView", loudnessRangeView),
                d.optBoolean("snap_loudnessMomentaryView", loudnessMomentaryView),
                d.optBoolean("snap_showLeq", showLeq),
                d.optInt("snap_leqMode", leqMode),
                d.optBoolean("snap_leqIntegratedView", leqIntegratedView),
                d.optBoolean("snap_leqMomentaryView", leqMomentaryView))
        }

        // Fed the whole file, not the nested object, because preset names are top-level keys.
        refreshPresetList(all)
        appendLog("Settings loaded.")

        } finally {
            isApplyingConstraints = false
            // Runs even after the early return, so the shadows always match the current fields
            // once loading ends.
            previousMeterStyle = meterStyle
            previousMeterSlabels = meterSlabels
            previousMeterOption = meterOption
            previousMeterMode = meterMode
            previousShowLoudness = showLoudness
        }
    }

    /**
     * Builds appSettings afresh on each call, then reads the file, replaces only that key and
     * writes the file back, so preset entries survive. Fields that are not written here, such as
     * the multicast host and port, never reach the file.
     */
    fun saveSettings() {
        val d = JSONObject()
        d.put("unicastHost", unicastHost)
        d.put("lastConnectedServerID", lastConnectedServerID)
        d.put("lastLocalShmemPort", lastLocalShmemPort)
        d.put("debugConn", debugConn)
        d.put("halfRefreshRate", halfRefreshRate)
        d.put("thirdRefreshRate", thirdRefreshRate)
        d.put("unicastPort", unicastPort)
        d.put("textSize", textSize)
        d.put("showLoudness", showLoudness)
        d.put("keepScreenAwake", keepScreenAwake)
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
        d.put("atmosFormat", atmosFormat.rawValue)
        d.put("surroundFormat", surroundFormat.rawValue)
        d.put("meterSlabels", meterSlabels.rawValue)
        d.put("meterStereoSource", meterStereoSource.rawValue)
        d.put("gonioScopeMode", gonioScopeMode.rawValue)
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

        // Full Loudness Options Snapshot
        val s = loudnessOptionsSnapshot
        // The snap_ keys are always written. Without a snapshot they mirror the live values, and
        // snap_loudnessActive false tells loadSettings to ignore them.
        d.put("snap_showDialLoudness", s?.showDialLoudness ?: showDialLoudness)
        d.put("snap_loudnessGatingMode", s?.loudnessGatingMode ?: loudnessGatingMode)
        d.put("snap_dialPercentView", s?.dialPercentView ?: dialPercentView)
        d.put("snap_dialIntegratedView", s?.dialIntegratedView ?: dialIntegratedView)
        d.put("snap_dialMomentaryView", s?.dialMomentaryView ?: dialMomentaryView)
        d.put("snap_loudnessIntegratedView", s?.loudnessIntegratedView ?: loudnessIntegratedView)
        d.put("snap_loudnessRangeView", s?.loudnessRangeView ?: loudnessRangeView)
        d.put("snap_loudnessMomentaryView", s?.loudnessMomentaryView ?: loudnessMomentaryView)
        d.put("snap_showLeq", s?.showLeq ?: showLeq)
        d.put("snap_leqMode", s?.leqMode ?: leqMode)
        d.put("snap_leqMomentaryView", s?.leqMomentaryView ?: leqMomentaryView)
        d.put("snap_leqIntegratedView", s?.leqIntegratedView ?: leqIntegratedView)
        d.put("snap_loudnessActive", s != null)

        // Serialized in list order; loadSettings accepts it back only at the full length of 16.
        d.put("channelLabels", JSONArray(channelLabels))

        // Reading the file first is what keeps the other top-level keys; starting from an empty
        // object would drop every preset.
        val all = readSettingsFile()
        all.put(APP_SETTINGS_KEY, d)
        writeSettingsFile(all)
    }

    // ─── Preset persistence ─────────────────────────────────────────────────────

    internal fun refreshPresetList(all: JSONObject) {
        // Treats every top-level key except appSettings as a preset name, sorted in natural String
        // order, which is case-sensitive ("B" sorts before "a").
        val presets = all.keys().asSequence()
            .filter { it != APP_SETTINGS_KEY }
            .sorted()
            .toList()
        savedPresets.clear()
        savedPresets.addAll(presets)
    }

    /**
     * Give code elsewhere in the module the same read and write behaviour, with the same
     * empty-on-failure reads and swallowed write errors.
     */
    internal fun readSettingsFileInternal(): JSONObject = readSettingsFile()
    internal fun writeSettingsFileInternal(dict: JSONObject) = writeSettingsFile(dict)

    /**
     * Forwards to MeterSerialComm.appendLog; this object keeps no log of its own.
     */
    fun appendLog(text: String) {
        MeterSerialComm.appendLog(text)
    }
}
