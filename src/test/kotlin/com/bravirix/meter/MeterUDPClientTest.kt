/*
 * Runs the real shared MeterUDPClient against separate stub server processes on loopback and
 * checks what reaches MeterSerialComm, GoniometerBuffer, the loudness fields and the spectrum. A
 * test-wide tone stub on TONE_PORT is started lazily and restarted whenever it has died. The other
 * stubs are started per test and killed in tearDown. Since the client and preferences are
 * singletons, setUp clears the remembered server and resets the client before each test. Every
 * wait goes through pump, which advances the Robolectric main looper in step with real time so
 * that network threads and main-thread callbacks both make progress.
 */
package com.bravirix.meter

import android.os.Looper
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The real client against stubs/MeterServer.java on loopback (chk.sh runs the tests in a
 * loopback-only network namespace). One tone stub runs for the whole class; tests that need
 * another server start their own.
 */
@RunWith(RobolectricTestRunner::class)
class MeterUDPClientTest {
    companion object {
        private const val RATE = StubServer.RATE
        /**
         * The bin frequency is 86 × RATE / 4096, so each 4096-sample frame holds exactly 86 cycles
         * and the tone falls in one FFT bin with no leakage.
         */
        private const val TONE_BIN = 86                          // 1007.8125 Hz, an exact FFT bin
        private const val TONE_PORT = 47001
        /**
         * All generated WAVs go into this one temp directory for the whole class.
         */
        private val dir: File = Files.createTempDirectory("meter-wav").toFile()
        private var toneStub: Process? = null

        // -6 dBFS sine on channel 1, silence on channel 2; 47 FFT frames long so the loop is seamless.
        private val toneWav by lazy {
            // An amplitude of 0.5012 is 20·log10(0.5012) ≈ -6.0 dBFS peak. A sine's RMS is 3.01 dB
            // lower, which gives the -9.0 checked in channelLevelsFollowTheWav. The callback gets
            // the channel index and the time in seconds.
            wav("tone.wav", 4096 * 47) { c, t -> if (c == 0) 0.5012 * sin(2 * PI * TONE_BIN * RATE / 4096 * t) else 0.0 }
        }

        /**
         * Stereo unless told otherwise; each sample value comes from the callback's (channel,
         * seconds) pair.
         */
        private fun wav(name: String, frames: Int, channels: Int = 2, sample: (Int, Double) -> Double) =
            StubServer.wav(File(dir, name), frames, channels, sample)

        /**
         * The port always goes in as "-port N", and any extra flags such as "-hw" follow it.
         */
        private fun startStub(wav: File, name: String, port: Int, vararg extra: String) =
            StubServer.start(wav, name, "-port", "$port", *extra)

        /**
         * A null or dead process both fail the isAlive check, so this also brings the stub back
         * after dataTimeoutLeadsToAReconnect kills it.
         */
        private fun toneStub() {
            if (toneStub?.isAlive != true) toneStub = startStub(toneWav, "Tone", TONE_PORT)
        }
    }

    private val client = MeterUDPClient.shared
    private val prefs = AppPreferences.shared
    private val extraStubs = mutableListOf<Process>()

    /** Sleeps in real time while the main looper follows, until [done] or [ms] have passed. */
    private fun pump(ms: Long, done: () -> Boolean = { false }): Boolean {
        // Each step sleeps 50 ms of wall time and then idles the looper by the same 50 ms, keeping
        // posted callbacks roughly in step with the socket threads.
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
        }
        // This checks once more after the deadline, so a condition that became true during the
        // last step still counts.
        return done()
    }

    private fun connectTo(port: Int) {
        // Remembering this ID makes the client connect to this server; the test then checks that
        // the connected ID is exactly this one.
        prefs.lastConnectedServerID = "127.0.0.1:$port"
        client.start()
        assertTrue("no data from $port", pump(10_000) { MeterSerialComm.status == ConnectionStatus.Connected })
        assertEquals("127.0.0.1:$port", client.connectedServerID)
    }

    @Before
    fun setUp() {
        prefs.unicastHost = "127.0.0.1"
        MeterSerialComm.channels       // first touch stops the client and restarts it 300 ms later
        // 400 ms outlasts the 300 ms restart noted above, so the reset on the next line is not
        // undone by that delayed restart.
        pump(400)
        client.stopAllListeningAndReset()
        // With no remembered server, discovery alone decides what to connect to.
        prefs.lastConnectedServerID = ""
        toneStub()
    }

    @After
    fun tearDown() {
        // The spectrum flag and goniometer pair live on the shared client, so they go back to
        // their defaults for the next test.
        client.setSpectrumEnabled(false)
        client.setGoniometerPair(0)
        client.stopAllListeningAndReset()
        // Waiting for each process to exit frees its port before another test starts a stub.
        extraStubs.forEach { it.destroy(); it.waitFor() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun discoveryListsTheStubAndAutoConnects() {
        // Only log text written after this offset is searched, so messages from earlier tests
        // cannot satisfy the check.
        val logStart = MeterSerialComm.logText.length
        client.start()
        assertTrue(pump(10_000) { MeterSerialComm.status == ConnectionStatus.Connected })
        // single() fails unless exactly one server was found, which holds only while the tone stub
        // is the only one running.
        val server = client.discoveredServers.single()
        assertEquals("Tone", server.device)
        assertEquals("127.0.0.1:$TONE_PORT", server.id)
        assertEquals(server.id, client.connectedServerID)
        assertEquals(server.id, prefs.lastConnectedServerID)
        assertTrue(MeterSerialComm.isConnected)
        val log = MeterSerialComm.logText.substring(logStart)
        assertTrue(log, log.contains("Discovered Tone") && log.contains("Auto-connect to the only server Tone"))
    }

    @Test
    fun channelLevelsFollowTheWav() {
        connectTo(TONE_PORT)
        val tick = MeterSerialComm.refreshTick
        pump(1000)
        val (ch1, ch2) = MeterSerialComm.channels
        assertEquals(-6.0, ch1.peakudp, 0.2)
        assertEquals(-9.0, ch1.rmsudp, 0.2)
        // Channel 2 of the tone WAV is silence, so its levels must sit at the floor.
        assertTrue("ch2 ${ch2.peakudp}", ch2.peakudp <= -100.0 && ch2.rmsudp <= -100.0)
        // More than 20 ticks in about one second of pumping means the meters refresh faster than
        // 20 times per second.
        assertTrue(MeterSerialComm.refreshTick - tick > 20)
        assertEquals(MeterUDPClient.ChannelFormat.STEREO, client.channelFormat)
    }

    @Test
    fun atmosChannelsArriveInTheirSlots() {
        // 7.1.4 in its usual order (L R C LFE Lss Rss Lrs Rrs Ltf Rtf Ltr Rtr), channel n at -3n dBFS.
        val atmos = wav("714.wav", RATE * 2, 12) { c, t -> 10.0.pow(-3 * (c + 1) / 20.0) * sin(2 * PI * 1000 * t) }
        extraStubs += startStub(atmos, "Atmos", 47005)
        GoniometerBuffer.shared.reset()
        client.setGoniometerPair(14)
        connectTo(47005)
        pump(1000)
        assertEquals(MeterUDPClient.ChannelFormat.ATMOS_714, client.channelFormat)
        // There are 16 meter slots for 12 channels. Slots 8, 9, 12 and 13 stay empty, and the top
        // channels land in slots 10, 11, 14 and 15.
        val expected = listOf(-3, -6, -9, -12, -15, -18, -21, -24, null, null, -27, -30, null, null, -33, -36)
        expected.forEachIndexed { slot, db ->
            val peak = MeterSerialComm.channels[slot].peakudp
            if (db == null) assertTrue("slot $slot: $peak", peak <= -100.0) else assertEquals("slot $slot", db.toDouble(), peak, 0.2)
        }
        // The goniometer pair is the slot pair Ltr/Rtr.
        val points = GoniometerBuffer.shared.points
        // The largest x is Ltr's amplitude, 10^(-33/20) ≈ 0.0224; the largest y is Rtr's, ≈
        // 0.0158.
        assertEquals(10.0.pow(-33 / 20.0), points.maxOf { it.x }.toDouble(), 1e-3)
        assertEquals(10.0.pow(-36 / 20.0), points.maxOf { it.y }.toDouble(), 1e-3)
    }

    @Test
    fun spectrumPeaksAtTheToneBin() {
        connectTo(TONE_PORT)
        client.setSpectrumChannel(0)
        client.setSpectrumEnabled(true)
        // 2048 bins is half of a 4096-point FFT, so waiting for that size means a full spectrum
        // frame has arrived.
        assertTrue(pump(3000) { client.spectrumData.size >= 2048 })
        val bins = client.spectrumData
        assertEquals(TONE_BIN, bins.indices.maxBy { bins[it] })
        assertEquals(-6.0, bins[TONE_BIN].toDouble(), 0.5)
        // Bin 344 lies far from the tone, so a value below -60 dB shows the energy is concentrated
        // in bin 86.
        assertTrue(bins[TONE_BIN * 4] < -60f)
    }

    @Test
    fun goniometerCorrelationOfIdenticalChannels() {
        val same = wav("same.wav", RATE * 4) { _, t -> 0.3 * sin(2 * PI * 440 * t) }
        extraStubs += startStub(same, "Same", 47002)
        val gonio = GoniometerBuffer.shared
        gonio.reset()
        client.setGoniometerPair(0)
        connectTo(47002)
        // More than 200 points are needed before the correlation is taken as settled.
        assertTrue(pump(2000) { gonio.points.size > 200 })
        assertEquals(1.0, gonio.correlation, 0.01)
        // Identical channels put every point on the x = y diagonal.
        assertTrue(gonio.points.all { abs(it.x - it.y) < 1e-3f })
        assertTrue(pump(3000) { MeterSerialComm.channels[0].phase < 10 })   // smoothed pair phase, 0 = in phase
    }

    @Test
    fun loudnessOfAKnownTone() {
        client.setLoudness(true)
        client.setLoudnessGatingMode(0)
        connectTo(TONE_PORT)
        // A -6 dBFS ~1 kHz sine in one channel reads -9.0 LUFS (BS.1770: 0 dBFS there reads -3.01).
        assertTrue(pump(6000) { client.shortTermLUFS.isFinite() && client.integratedLUFS.isFinite() })
        pump(500)
        assertEquals(-9.0, client.momentaryLUFS, 0.15)
        assertEquals(-9.0, client.shortTermLUFS, 0.15)
        assertEquals(-9.0, client.integratedLUFS, 0.15)
        // A constant tone has no loudness spread, so the range is about 0 LU.
        assertEquals(0.0, client.loudnessRangeLU, 0.3)
        assertEquals(-6.0, client.truePeakDbTP, 0.1)
        // The playhead is a position within the looping tone file.
        assertTrue(client.playheadSec in 0.0..4.1)
        LoudnessHistogramStore.reset()
        client.requestHistoryRefresh()
        // The wait ends once a history sample flagged gapBefore has arrived after the store was
        // cleared.
        assertTrue(pump(2000) { LoudnessHistogramStore.samples.any { it.gapBefore } })
        val burst = LoudnessHistogramStore.samples.first()
        assertEquals(-9.0, burst.rawEbuST, 0.15)
    }

    @Test
    fun dataTimeoutLeadsToAReconnect() {
        connectTo(TONE_PORT)
        val logStart = MeterSerialComm.logText.length
        // Killing the stub stops the data stream, which is what lets the client's data timeout
        // fire.
        toneStub!!.destroy()
        toneStub!!.waitFor()
        assertTrue(pump(5000) { client.reconnectAttemptCount >= 1 })
        assertFalse(MeterSerialComm.isConnected)
        // A restarted server knows no client: data comes back only through the client's new register.
        toneStub()
        assertTrue(pump(10_000) { MeterSerialComm.status == ConnectionStatus.Connected })
        assertTrue(client.isReceivingData)
        assertTrue(MeterSerialComm.logText.substring(logStart).contains("reconnect attempt 1"))
    }

    @Test
    fun unregisterStopsTheStream() {
        connectTo(TONE_PORT)
        client.stop()
        // The stub would keep streaming for 5 s without heartbeats; after the unregister nothing comes.
        DatagramSocket(prefs.unicastPort).use { probe ->
            probe.soTimeout = 1500
            // The 70000-byte buffer is larger than any UDP datagram, so any packet that arrives is
            // received whole; only a timeout counts as "nothing came".
            val got = try { probe.receive(DatagramPacket(ByteArray(70000), 70000)); true } catch (e: SocketTimeoutException) { false }
            assertFalse(got)
        }
    }

    @Test
    fun severalServersNeedASelectionUnlessOneIsRemembered() {
        // A second stub, with the "-hw" flag, makes two servers visible at once.
        extraStubs += startStub(toneWav, "Desk", 47004, "-hw")
        client.start()
        assertTrue(pump(5000) { client.needsServerSelection })
        assertEquals(2, client.discoveredServers.size)
        // With two servers and none remembered, the client must not connect to either on its own.
        assertNull(client.connectedServerID)

        client.stopAllListeningAndReset()
        // Remembering Desk's ID skips the selection. The test then expects the "-hw" stub to be
        // reported as a hardware meter.
        connectTo(47004)
        assertFalse(client.needsServerSelection)
        assertTrue(client.isHardwareMeter)
    }
}
