package com.bravirix.meter

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Wire format (UDP, big-endian; every packet starts with "BM" and a type byte; dB, LUFS and LU
// values are int16 in 1/100 units, -32768 = no value). stubs/MeterServer.java speaks the same.
//  server → multicastHost:multicastPort, about once a second:
//    'A' commandPort:u16 flags:u8 (1 = hardware meter, 2 = shared memory) deviceName:utf8
//  client → server commandPort, from and for the client's unicastPort (6 bytes each):
//    type clientPort:u16 value:u8 — 'R' register, 'U' unregister, 'H' heartbeat, 'S' spectrum
//    on/off, 'C' spectrum channel, 'P' goniometer pair (first channel), 'L' loudness on/off,
//    'W' gating mode (0 G10, 1 G8, 2 ungated), 'D' dialogue anchor on/off, 'T' timecode on/off,
//    'Y' history burst request, 'X' loudness reset. A server drops a client silent for 5 s.
//  server → registered client:
//    'M' format:u8 (ChannelFormat ordinal) n:u8, n × (peak rms phase:u8 0..255)  per audio frame
//    'G' pair:u8 correlation:i16 (1/10000) n:u16, n × (left right:i16, full scale 32767)
//    'F' channel:u8 n:u16, n × (-dB × 2):u8 — bins 0..n-1 of a 4096-point FFT at 48 kHz
//    'L' [3] flags:u8 (bit 0 momentary valid, 1 EBU valid, 2 ATSC valid, 3 EBU warm-up, 4 ATSC
//        warm-up, 5 input silent, 6 ATSC silent) [4] momentary [6] short-term [8] integrated
//        [10] range [12] true peak [14] dialogue integrated [16] dialogue %:u8 (255 none)
//        [17..20] timeline offsets (LoudnessHistogramStore.decodeOffsets) [21] dialogue
//        momentary [23] ATSC short-term [25] Leq integrated [27] Leq momentary
//        [29] playhead ms:i32 [33..] timecode:ascii (empty while timecode is off)
//    'B' n:u16, n × (time ms:i32 ebuShortTerm atscShortTerm) — history burst, answers 'Y'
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
    @Volatile var isReceivingData = false
    val timeoutMs = 3000L
    val stableDataWindowMs = 10_000L
    var stableDataTimer: TimerTask? = null
    var reconnectAttemptCount = 0

    private const val DISCOVERY_WINDOW_MS = 2000L
    private const val SERVER_STALE_MS = 5000L
    private const val TICK_MS = 1000L

    // Sockets and timers; the generation tells threads of an earlier start() to end.
    @Volatile private var running = false
    @Volatile private var generation = 0
    @Volatile private var dataSocket: DatagramSocket? = null
    private var dataThread: Thread? = null
    @Volatile private var discoverySocket: MulticastSocket? = null
    @Volatile private var clientPort = 0
    private var timer: Timer? = null
    private var discoveryTimer: TimerTask? = null
    private var discoveryWindowOpen = false
    private var autoConnect = true
    @Volatile private var paused = false
    private var lastRegisterTime = 0L
    @Volatile private var lastSendError: String? = null
    // Server registered with (unresolved for a manual host name) and the address data comes from.
    @Volatile private var target: InetSocketAddress? = null
    @Volatile private var targetResolved: InetSocketAddress? = null
    // Sends run on one background thread, in order (no network on the main thread).
    private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "MeterUDP-send").apply { isDaemon = true } }

    // Command state, sent again after every register (loudness, gating, dialogue and timecode come
    // from the preferences, which every caller sets first).
    private var spectrumEnabled = false
    private var spectrumChannel = 0
    private var gonioPair = 0
    private var meterFrameCount = 0L

    fun start() {
        if (running) return
        val prefs = AppPreferences.shared
        clientPort = prefs.unicastPort
        val sock = try {
            DatagramSocket(clientPort)
        } catch (e: Exception) {
            MeterSerialComm.status = ConnectionStatus.Error("UDP port $clientPort unavailable")
            MeterSerialComm.appendLog("❌ Cannot listen on UDP port $clientPort: ${e.message}")
            return
        }
        running = true
        val gen = ++generation
        dataSocket = sock
        dataThread = thread(isDaemon = true, name = "MeterUDP-data") { receiveData(sock, gen) }
        val group = prefs.multicastHost
        val port = prefs.multicastPort
        thread(isDaemon = true, name = "MeterUDP-discovery") { receiveAnnounces(group, port, gen) }
        timer = Timer("MeterUDP", true).apply {
            schedule(ExpiryTimerTask(), TICK_MS, TICK_MS)
            schedule(HeartbeatTimerTask(), TICK_MS, TICK_MS)
            schedule(MonitoringTimerTask(), TICK_MS, TICK_MS)
        }
        MeterSerialComm.status = ConnectionStatus.Disconnected
        MeterSerialComm.appendLog("UDP client on port $clientPort, discovering servers on $group:$port")
        openDiscoveryWindow()
    }

    fun stop() {
        val sock = dataSocket
        target?.let { send('U', 0, it) }
        running = false
        generation++
        timer?.cancel(); timer = null
        discoveryTimer?.cancel(); discoveryTimer = null
        discoveryWindowOpen = false
        stableDataTimer?.cancel(); stableDataTimer = null
        discoverySocket?.close(); discoverySocket = null
        dataSocket = null
        // Closed after the queued unregister has gone out; the port is free again once the
        // receiving thread has left, so a restart can bind it.
        if (sock != null) runCatching { sender.submit { sock.close() }.get(1, TimeUnit.SECONDS) }
        dataThread?.join(1000); dataThread = null
        target = null
        targetResolved = null
        connectedServerID = null
        isReceivingData = false
        lastPacketTime = null
        MeterSerialComm.isConnected = false
        MeterSerialComm.status = ConnectionStatus.Disconnected
    }

    fun stopAllListeningAndReset() {
        stop()
        discoveredServers.clear()
        needsServerSelection = false
        isHardwareMeter = false
        channelFormat = ChannelFormat.UNKNOWN
        spectrumData = emptyList()
        reconnectAttemptCount = 0
        paused = false
        momentaryLUFS = Double.NaN; shortTermLUFS = Double.NaN; integratedLUFS = Double.NaN
        loudnessRangeLU = Double.NaN; truePeakDbTP = Double.NaN; dialPercent = Double.NaN
        dialIntegratedLUFS = Double.NaN; dialMomentaryLUFS = Double.NaN
        leqIntegrated = Double.NaN; leqMomentary = Double.NaN
        playheadSec = -1.0
        timecode = ""
    }

    fun connectToServer(server: DiscoveredServer) {
        register(InetSocketAddress(server.ip, server.announcePort), server.id, server.isHardwareMeter,
            "Connecting to ${server.displayName} (${server.id})")
        AppPreferences.shared.lastConnectedServerID = server.id
        AppPreferences.shared.saveSettings()
    }

    /** Registers with the manually entered unicastHost:unicastPort. */
    fun connectManual() {
        val prefs = AppPreferences.shared
        val to = InetSocketAddress.createUnresolved(prefs.unicastHost, prefs.unicastPort)
        register(to, "${prefs.unicastHost}:${prefs.unicastPort}", false, "Connecting manually to ${to.hostString}:${to.port}")
    }

    fun setAutoConnect(enabled: Boolean) {
        autoConnect = enabled
        if (enabled && running && connectedServerID == null && !discoveryWindowOpen) autoConnectToDiscovered()
    }

    /** The connection panel lists servers while it is open; nothing auto-connects meanwhile. */
    fun startRoomDiscovery() {
        autoConnect = false
        if (!running) start()
        discoveryTimer?.cancel(); discoveryTimer = null
        discoveryWindowOpen = false
        MeterSerialComm.appendLog("Room discovery started")
    }

    fun stopRoomDiscovery() {
        MeterSerialComm.appendLog("Room discovery stopped: ${discoveredServers.size} server(s) listed")
    }

    fun pauseDataProcessing() { paused = true }
    fun resumeDataProcessing() { paused = false }

    fun setSpectrumEnabled(enabled: Boolean) {
        spectrumEnabled = enabled
        if (!enabled) spectrumData = emptyList()
        send('S', if (enabled) 1 else 0)
    }
    fun setSpectrumChannel(channel: Int) { spectrumChannel = channel; send('C', channel) }
    fun setGoniometerPair(firstChannel: Int) { gonioPair = firstChannel; send('P', firstChannel) }
    fun setLoudness(enabled: Boolean) { send('L', if (enabled) 1 else 0) }
    fun setLoudnessGatingMode(mode: Int) { send('W', mode) }
    fun setDialAnchor(enabled: Boolean) { send('D', if (enabled) 1 else 0) }
    fun setTimecodeEnabled(enabled: Boolean) {
        if (!enabled) timecode = ""
        send('T', if (enabled) 1 else 0)
    }
    fun requestHistoryRefresh() { send('Y', 0) }
    fun resetLoudness() {
        send('X', 0)
        LoudnessHistogramStore.reset()
    }

    // Timer callbacks
    fun discoveryWindowExpired() {
        discoveryTimer?.cancel(); discoveryTimer = null
        if (!discoveryWindowOpen || !running) return
        discoveryWindowOpen = false
        MeterSerialComm.appendLog("Discovery window closed: ${discoveredServers.size} server(s) found")
        if (autoConnect && connectedServerID == null) autoConnectToDiscovered()
    }

    /** Runs on the timer thread; the list is Compose state, so the purge is posted. */
    fun purgeStaleServers() {
        mainHandler.post {
            val now = System.currentTimeMillis()
            val stale = discoveredServers.filter { now - it.lastSeen > SERVER_STALE_MS }
            if (stale.isNotEmpty()) {
                discoveredServers.removeAll(stale)
                stale.forEach { MeterSerialComm.appendLog("Server gone: ${it.displayName} (${it.id})") }
            }
        }
    }

    fun sendHeartbeat() {
        if (target != null) send('H', 0)
    }

    fun checkTimeout() {
        if (!running || target == null) return
        val now = System.currentTimeMillis()
        val last = lastPacketTime ?: lastRegisterTime
        if (now - last < timeoutMs || now - lastRegisterTime < timeoutMs) return
        reconnectAttemptCount++
        stableDataTimer?.cancel(); stableDataTimer = null
        isReceivingData = false
        MeterSerialComm.isConnected = false
        MeterSerialComm.status = if (reconnectAttemptCount >= 3) ConnectionStatus.Error("No data from $connectedServerID")
            else ConnectionStatus.Connecting
        MeterSerialComm.appendLog("⚠️ No data for ${timeoutMs / 1000}s — reconnect attempt $reconnectAttemptCount to $connectedServerID")
        sendRegister()
    }

    // ─── Connection ───

    private fun openDiscoveryWindow() {
        discoveryTimer?.cancel()
        discoveryWindowOpen = true
        discoveryTimer = DiscoveryTimerTask().also { timer?.schedule(it, DISCOVERY_WINDOW_MS) }
    }

    /** The remembered server, else the only one; with several and none remembered the user picks. */
    private fun autoConnectToDiscovered() {
        val last = AppPreferences.shared.lastConnectedServerID
        val remembered = discoveredServers.firstOrNull { it.id == last }
        when {
            remembered != null -> {
                MeterSerialComm.appendLog("Auto-connect to last server ${remembered.displayName}")
                connectToServer(remembered)
            }
            discoveredServers.size == 1 -> {
                MeterSerialComm.appendLog("Auto-connect to the only server ${discoveredServers[0].displayName}")
                connectToServer(discoveredServers[0])
            }
            discoveredServers.size > 1 -> {
                MeterSerialComm.appendLog("${discoveredServers.size} servers found, none remembered — select one")
                needsServerSelection = true
            }
            else -> MeterSerialComm.appendLog("No meter server found yet")
        }
    }

    private fun register(to: InetSocketAddress, id: String, hardware: Boolean, message: String) {
        if (!running) start()
        target?.let { if (it != to) send('U', 0, it) }
        target = to
        targetResolved = null
        connectedServerID = id
        isHardwareMeter = hardware
        needsServerSelection = false
        isReceivingData = false
        lastPacketTime = null
        reconnectAttemptCount = 0
        stableDataTimer?.cancel(); stableDataTimer = null
        MeterSerialComm.isConnected = false
        MeterSerialComm.status = ConnectionStatus.Connecting
        MeterSerialComm.appendLog(message)
        sendRegister()
    }

    /** Register plus the current command state, so a new or restarted server gets all of it. */
    private fun sendRegister() {
        val prefs = AppPreferences.shared
        lastRegisterTime = System.currentTimeMillis()
        send('R', 0)
        send('S', if (spectrumEnabled) 1 else 0)
        send('C', spectrumChannel)
        send('P', gonioPair)
        send('L', if (prefs.showLoudness) 1 else 0)
        send('W', prefs.loudnessGatingMode)
        send('D', if (prefs.showDialLoudness) 1 else 0)
        send('T', if (prefs.showTimecode) 1 else 0)
    }

    private fun send(type: Char, value: Int, to: InetSocketAddress? = target) {
        val sock = dataSocket ?: return
        if (to == null) return
        val port = clientPort
        val packet = byteArrayOf('B'.code.toByte(), 'M'.code.toByte(), type.code.toByte(),
            (port shr 8).toByte(), port.toByte(), value.toByte())
        sender.execute {
            try {
                // A host name is resolved once per target, not on every heartbeat.
                val cached = targetResolved?.takeIf { !it.isUnresolved && it.hostString == to.hostString && it.port == to.port }
                val addr = if (to.isUnresolved) cached ?: InetSocketAddress(to.hostString, to.port) else to
                if (to == target) targetResolved = addr
                sock.send(DatagramPacket(packet, packet.size, addr))
                lastSendError = null
            } catch (e: Exception) {
                val msg = "UDP send to ${to.hostString}:${to.port} failed: ${e.message}"
                if (msg != lastSendError) mainHandler.post { MeterSerialComm.appendLog("⚠️ $msg") }
                lastSendError = msg
            }
        }
    }

    // ─── Receiving (background threads; state is written on the main thread) ───

    private fun receiveAnnounces(group: String, port: Int, gen: Int) {
        val sock = try {
            MulticastSocket(port).apply { soTimeout = 1000; joinGroup(InetAddress.getByName(group)) }
        } catch (e: Exception) {
            mainHandler.post { MeterSerialComm.appendLog("⚠️ Discovery unavailable on $group:$port: ${e.message}") }
            return
        }
        if (gen != generation) { sock.close(); return }
        discoverySocket = sock
        val buf = ByteArray(1500)
        while (gen == generation) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (e: SocketTimeoutException) { continue } catch (e: Exception) { break }
            if (p.length < 6 || !isPacket(buf, 'A') || !isInet4Address(p.address)) continue
            // An unspecified source address means the server runs on this host.
            val ip = (if (p.address.isAnyLocalAddress) InetAddress.getLoopbackAddress() else p.address).hostAddress ?: continue
            val commandPort = u16(buf, 3)
            val flags = buf[5].toInt()
            val name = String(buf, 6, p.length - 6, Charsets.UTF_8)
            mainHandler.post { if (gen == generation) serverAnnounced(ip, commandPort, name, flags) }
        }
        sock.close()
    }

    private fun serverAnnounced(ip: String, port: Int, name: String, flags: Int) {
        val hardware = flags and 1 != 0
        val shmem = flags and 2 != 0
        val index = discoveredServers.indexOfFirst { it.ip == ip && it.announcePort == port }
        if (index >= 0) {
            val known = discoveredServers[index]
            known.lastSeen = System.currentTimeMillis()
            if (known.device != name || known.shmemAvailable != shmem || known.isHardwareMeter != hardware) {
                discoveredServers[index] = known.copy(device = name, shmemAvailable = shmem, isHardwareMeter = hardware)
            }
            if (known.id == connectedServerID) isHardwareMeter = hardware
            return
        }
        val server = DiscoveredServer(ip, port, name, shmemAvailable = shmem, isHardwareMeter = hardware)
        discoveredServers.add(server)
        MeterSerialComm.appendLog("🔎 Discovered ${server.displayName} (${server.id})${if (hardware) ", hardware meter" else ""}")
        if (autoConnect && !discoveryWindowOpen && running && connectedServerID == null) autoConnectToDiscovered()
    }

    private fun receiveData(sock: DatagramSocket, gen: Int) {
        val buf = ByteArray(65536)
        while (gen == generation) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (e: Exception) { break }
            val from = targetResolved ?: continue
            if (p.length < 4 || buf[0] != 'B'.code.toByte() || buf[1] != 'M'.code.toByte()) continue
            if (p.port != from.port || p.address != from.address) continue
            val apply = try { decode(ByteBuffer.wrap(buf.copyOf(p.length))) } catch (e: RuntimeException) { null } ?: continue
            lastPacketTime = System.currentTimeMillis()
            mainHandler.post {
                if (gen != generation) return@post
                dataArrived()
                if (!paused) apply()
            }
        }
    }

    private fun dataArrived() {
        if (!isReceivingData) {
            isReceivingData = true
            MeterSerialComm.isConnected = true
            MeterSerialComm.status = ConnectionStatus.Connected
            MeterSerialComm.appendLog("✅ Connected, receiving data from $connectedServerID")
        }
        // After reconnect attempts, the counter is cleared once data has stayed healthy.
        if (reconnectAttemptCount > 0 && stableDataTimer == null) {
            stableDataTimer = StableDataTimerTask().also { timer?.schedule(it, stableDataWindowMs) }
        }
    }

    /** Decodes one packet off the main thread; the returned block applies it on the main thread. */
    private fun decode(b: ByteBuffer): (() -> Unit)? {
        val type = b.get(2).toInt().toChar()
        b.position(3)
        return when (type) {
            'M' -> {
                val format = ChannelFormat.entries.getOrElse(b.get().toInt() and 0xFF) { ChannelFormat.UNKNOWN }
                val n = b.get().toInt() and 0xFF
                val peak = DoubleArray(n); val rms = DoubleArray(n); val phase = IntArray(n)
                for (i in 0 until n) { peak[i] = db(b.short); rms[i] = db(b.short); phase[i] = b.get().toInt() and 0xFF }
                fun() {
                    // A hardware meter's frames are shown at the rate division the Util page sets.
                    val prefs = AppPreferences.shared
                    val division = if (!isHardwareMeter) 1 else if (prefs.thirdRefreshRate) 3 else if (prefs.halfRefreshRate) 2 else 1
                    if (meterFrameCount++ % division != 0L) return
                    val channels = MeterSerialComm.channels
                    for (i in 0 until minOf(n, channels.size)) {
                        val c = channels[i]
                        c.updatePeakUDP(peak[i])
                        c.updateRMSUDP(rms[i])
                        c.updatePeak(peak[i])
                        c.phase = phase[i]
                    }
                    MeterSerialComm.refreshTick++
                    MeterStats.registerUDPUpdate()
                    if (format != channelFormat) {
                        channelFormat = format
                        MeterSerialComm.appendLog("Channel format: ${format.displayName}")
                        AppPreferences.applyAutoFormat(format)
                    }
                }
            }
            'G' -> {
                val pair = b.get().toInt() and 0xFF
                val correlation = b.short / 10000.0
                val samples = List(u16(b)) { GonioSample(b.short / 32767f, b.short / 32767f) }
                fun() { GoniometerBuffer.shared.ingest(pair, samples, correlation) }
            }
            'F' -> {
                b.get()
                val bins = List(u16(b)) { -(b.get().toInt() and 0xFF) / 2f }
                fun() { if (spectrumEnabled) spectrumData = bins }
            }
            'L' -> {
                val flags = b.get().toInt()
                val mom = db(b.short); val st = db(b.short); val integrated = db(b.short)
                val range = db(b.short); val tp = db(b.short); val dialInt = db(b.short)
                val pct = b.get().toInt() and 0xFF
                val offsets = LoudnessHistogramStore.decodeOffsets(b.array())
                b.position(21)
                val dialMom = db(b.short); val atsc = db(b.short); val leqI = db(b.short); val leqM = db(b.short)
                val playhead = b.int / 1000.0
                val tc = String(b.array(), 33, b.limit() - 33, Charsets.US_ASCII)
                fun() {
                    momentaryLUFS = mom; shortTermLUFS = st; integratedLUFS = integrated
                    loudnessRangeLU = range; truePeakDbTP = tp
                    dialPercent = if (pct == 255) Double.NaN else pct.toDouble()
                    dialIntegratedLUFS = dialInt; dialMomentaryLUFS = dialMom
                    leqIntegrated = leqI; leqMomentary = leqM
                    playheadSec = playhead
                    timecode = tc
                    LoudnessHistogramStore.ingestLive(
                        playhead, st.toFloat(), flags and 2 != 0, atsc.toFloat(), flags and 4 != 0,
                        mom.toFloat(), flags and 1 != 0, flags and 8 != 0, flags and 16 != 0,
                        flags and 32 != 0, flags and 64 != 0, offsets,
                    )
                }
            }
            'B' -> {
                val history = List(u16(b)) { Triple(b.int / 1000.0, db(b.short), db(b.short)) }
                    .sortedWith(LoudnessHistoryComparator())
                fun() { LoudnessHistogramStore.ingestBurst(history) }
            }
            else -> null
        }
    }

    private fun isPacket(b: ByteArray, type: Char) =
        b[0] == 'B'.code.toByte() && b[1] == 'M'.code.toByte() && b[2] == type.code.toByte()
    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
    private fun u16(b: ByteBuffer) = b.short.toInt() and 0xFFFF
    private fun db(v: Short): Double = if (v == Short.MIN_VALUE) Double.NaN else v / 100.0
}
