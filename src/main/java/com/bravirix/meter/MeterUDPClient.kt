package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Timer

// SKELETON (API fixed for all callers; bodies are filled in by the client work).
object MeterUDPClient {
    val shared = this
    val mainHandler = Handler(Looper.getMainLooper())

    /** Channel layout the server reports; the wire carries the ordinal. */
    enum class ChannelFormat(
        val displayName: String,
        val channelCount: Int,
        val preferredSurroundFormat: SurroundFormat? = null,
        val preferredAtmosFormat: AtmosFormat? = null,
        val preferredMeterMode: MeterMode? = null,
    ) {
        UNKNOWN("Unknown", 0),
        MONO("Mono", 1, preferredMeterMode = MeterMode.Mono),
        STEREO("Stereo", 2, preferredMeterMode = MeterMode.Stereo),
        SURROUND_50("5.0", 5, SurroundFormat.F50, preferredMeterMode = MeterMode.Surround),
        SURROUND_51("5.1", 6, SurroundFormat.F51, preferredMeterMode = MeterMode.Surround),
        SURROUND_70("7.0", 7, SurroundFormat.F70, preferredMeterMode = MeterMode.Surround7),
        SURROUND_71("7.1", 8, SurroundFormat.F71, preferredMeterMode = MeterMode.Surround7),
        ATMOS_702("7.0.2", 9, preferredAtmosFormat = AtmosFormat.F702, preferredMeterMode = MeterMode.Atmos),
        ATMOS_712("7.1.2", 10, preferredAtmosFormat = AtmosFormat.F712, preferredMeterMode = MeterMode.Atmos),
        ATMOS_704("7.0.4", 11, preferredAtmosFormat = AtmosFormat.F704, preferredMeterMode = MeterMode.Atmos),
        ATMOS_714("7.1.4", 12, preferredAtmosFormat = AtmosFormat.F714, preferredMeterMode = MeterMode.Atmos),
        ATMOS_904("9.0.4", 13, preferredAtmosFormat = AtmosFormat.F904, preferredMeterMode = MeterMode.Atmos9),
        ATMOS_914("9.1.4", 14, preferredAtmosFormat = AtmosFormat.F914, preferredMeterMode = MeterMode.Atmos9),
        ATMOS_906("9.0.6", 15, preferredAtmosFormat = AtmosFormat.F906, preferredMeterMode = MeterMode.Atmos9),
        ATMOS_916("9.1.6", 16, preferredAtmosFormat = AtmosFormat.F916, preferredMeterMode = MeterMode.Atmos9),
    }

    // ─── Observable state ───
    val discoveredServers = mutableStateListOf<DiscoveredServer>()
    var connectedServerID: String? by mutableStateOf(null)
    var needsServerSelection by mutableStateOf(false)
    var isHardwareMeter by mutableStateOf(false)
    var channelFormat by mutableStateOf(ChannelFormat.UNKNOWN)
    var spectrumData: List<Float> by mutableStateOf(emptyList())
    var gonioScopeMode by mutableStateOf(GonioScopeMode.VU)

    // Loudness readings (LUFS / LU / dBTP / percent), NaN until received.
    var momentaryLUFS by mutableDoubleStateOf(Double.NaN)
    var shortTermLUFS by mutableDoubleStateOf(Double.NaN)
    var integratedLUFS by mutableDoubleStateOf(Double.NaN)
    var loudnessRangeLU by mutableDoubleStateOf(Double.NaN)
    var truePeakDbTP by mutableDoubleStateOf(Double.NaN)
    var dialPercent by mutableDoubleStateOf(Double.NaN)
    var dialIntegratedLUFS by mutableDoubleStateOf(Double.NaN)
    var dialMomentaryLUFS by mutableDoubleStateOf(Double.NaN)
    var leqIntegrated by mutableDoubleStateOf(Double.NaN)
    var leqMomentary by mutableDoubleStateOf(Double.NaN)
    var playheadSec by mutableDoubleStateOf(-1.0)
    var timecode by mutableStateOf("")

    // ─── Connection bookkeeping (read by the timer tasks) ───
    @Volatile var lastPacketTime: Long? = null
    @Volatile var connectdataudp = false
    val timeoutMs = 3000L
    val stableDataWindowMs = 10_000L
    var stableDataTimer: Timer? = null
    var reconnectAttemptCount = 0

    fun start() {}
    fun stop() {}
    fun stopAllListeningAndReset() {}
    fun connectToServer(server: DiscoveredServer) {}
    /** Registers with the manually entered unicastHost:unicastPort. */
    fun connectManual() {}
    fun setAutoConnect(enabled: Boolean) {}
    fun startRoomDiscovery() {}
    fun stopRoomDiscovery() {}
    fun pauseDataProcessing() {}
    fun resumeDataProcessing() {}

    fun setSpectrumEnabled(enabled: Boolean) {}
    fun setSpectrumChannel(channel: Int) {}
    fun setGoniometerPair(firstChannel: Int) {}
    fun setLoudness(enabled: Boolean) {}
    fun setLoudnessGatingMode(mode: Int) {}
    fun setDialAnchor(enabled: Boolean) {}
    fun setTimecodeEnabled(enabled: Boolean) {}
    fun requestHistoryRefresh() {}
    fun resetLoudness() {}

    // Timer callbacks
    fun discoveryWindowExpired() {}
    fun purgeStaleServers() {}
    fun sendHeartbeat() {}
    fun checkTimeout() {}
}
