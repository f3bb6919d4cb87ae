/*
 * Drives the real MeterActivity under Robolectric and checks the screen through semantics nodes
 * and through pixels drawn back into bitmaps. Tests write straight into shared singletons
 * (preferences, UDP client, channels, loudness store, goniometer buffer). They then wait for idle
 * or advance a clock before looking, since the screen only changes on recomposition. These
 * singletons outlive each test, so pastSplash starts every test from the classic surround view
 * with cleared holds, and restore puts preferences and stores back. The mdpi qualifier gives a
 * density of 1, so dp offsets and bitmap pixels coincide.
 */
package com.bravirix.meter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The main screen through MeterActivity: the view of each meter style, levels reaching the LED bar
 * and the VU needle, the swipes, tap-to-reset, the histogram and the header's loudness values.
 * Drawn with native graphics at the 1280x800 design size, so pixels can be read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class MainScreenTest {
    /**
     * A new MeterActivity for each test; its mainClock moves Compose time, which the tests advance
     * by hand past the splash and through animations.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MeterActivity>()

    private val prefs = AppPreferences.shared
    private val client = MeterUDPClient.shared

    @Before
    fun pastSplash() {
        // Cleared before the view is chosen, so holds left by an earlier test cannot appear.
        MeterSerialComm.channels.forEach { it.resetPeakHold() }
        show(MeterStyle.CLASSIC, MeterMode.Surround)
        rule.mainClock.advanceTimeBy(5000)
        rule.waitForIdle()
    }

    @After
    fun restore() {
        show(MeterStyle.CLASSIC, MeterMode.Surround)
        prefs.previousMeterStyle = MeterStyle.CLASSIC
        prefs.showLoudness = true
        rule.waitForIdle()
        prefs.showDialLoudness = true
        prefs.showLevelMeter = true
        prefs.infinitePeakHold = false
        prefs.histoWindowSec = 480.0
        client.integratedLUFS = Double.NaN
        MeterSerialComm.channels.forEach { it.resetPeakHold() }
        LoudnessHistogramStore.reset()
        rule.waitForIdle()
        // Writes the restored preferences out, so the stored settings match the state the next
        // test starts from.
        prefs.saveSettings()
    }

    /**
     * The style is set first and the mode after it; a null mode keeps the current one. Waiting
     * after each step lets the screen recompose before the next change.
     */
    private fun show(style: MeterStyle, mode: MeterMode? = null) {
        prefs.meterStyle = style
        rule.waitForIdle()
        if (mode != null) {
            prefs.meterMode = mode
            rule.waitForIdle()
        }
    }

    /**
     * With native graphics the decor view draws real pixels, which the tests count and compare.
     */
    private fun screen(): Bitmap {
        val decor = rule.activity.window.decorView
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    private fun save(bitmap: Bitmap, name: String) {
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Window bounds of the right-most node showing [text]. */
    private fun bounds(text: String): Rect =
        rule.onAllNodesWithText(text).fetchSemanticsNodes().map { it.boundsInWindow }.maxBy { it.left }

    /** Pixels inside [r] matching [match]: their count and mean x. */
    private fun scan(b: Bitmap, r: Rect, match: (Int) -> Boolean): Pair<Int, Double> {
        var n = 0
        var sx = 0.0
        // The rectangle is clamped to the bitmap, so a region reaching past an edge is cut rather
        // than read out of range.
        for (y in r.top.toInt().coerceAtLeast(0) until r.bottom.toInt().coerceAtMost(b.height))
            for (x in r.left.toInt().coerceAtLeast(0) until r.right.toInt().coerceAtMost(b.width))
                if (match(b.getPixel(x, y))) { n++; sx += x }
        return n to (if (n == 0) 0.0 else sx / n)
    }

    /**
     * One reading in dBFS: RMS first, then the UDP peak and the buffered peak.
     */
    private fun feed(ch: Int, rmsDbfs: Double, peakDbfs: Double) {
        val c = MeterSerialComm.channels[ch]
        c.updateRMSUDP(rmsDbfs)
        c.updatePeakUDP(peakDbfs)
        c.updatePeak(peakDbfs)
    }

    private fun swipe(right: Boolean) {
        rule.onRoot().performTouchInput {
            if (right) swipeRight(centerX - 300f, centerX + 300f) else swipeLeft(centerX + 300f, centerX - 300f)
        }
        rule.waitForIdle()
    }

    @Test
    fun eachStyleShowsItsOwnView() {
        val width = rule.activity.window.decorView.width
        // Levels and loudness history, so the saved screens show the meters drawing.
        for (i in 0 until 16) feed(i, -8.0 - 2 * i, -4.0 - 2 * i)
        // Loudness history from 100 s to 400 s in 0.25 s steps, 1200 readings. The first value
        // swings as -23 ± 3 with sin(t/20); at t = 100 it is about -25.9.
        var t = 100.0
        while (t < 400.0) {
            val v = (-23.0 + 3.0 * kotlin.math.sin(t / 20.0)).toFloat()
            LoudnessHistogramStore.ingestLive(t, v, true, v - 1f, true, v + 2f, true, false, false, false)
            t += 0.25
        }
        // Each pass visits every style under one mode. SPECTRO and HISTO are shown without a mode,
        // so that pass's mode stays in force.
        for (mode in listOf(MeterMode.Surround, MeterMode.Stereo)) {
            show(MeterStyle.CLASSIC, mode)
            if (mode == MeterMode.Surround) rule.onNodeWithText("Rss").assertExists()
            else rule.onNodeWithText("St6 R").assertExists()
            // Both LED layouts register the anchors their scale labels need (two labels each).
            assertEquals(2, rule.onAllNodesWithText("DBFS").fetchSemanticsNodes().size)
            save(screen(), "main-LED-$mode")

            show(MeterStyle.MODERN, mode)
            // The meter bank stands beside the vector view, in the right half.
            assertTrue(bounds("Left").left > width / 2f)
            save(screen(), "main-Vector-$mode")

            show(MeterStyle.VU, mode)
            rule.onNodeWithText("LED").assertExists()
            // The pair's labels stand under the goniometer and under its VU meter.
            assertEquals(2, rule.onAllNodesWithText("St1 R").fetchSemanticsNodes().size)
            // Entering VU ran the style handler: VU scale and average only, restored on leaving.
            assertEquals(MeterSLabels.VU, prefs.meterSlabels)
            assertEquals(MeterOption.AVERAGE, prefs.meterOption)
            save(screen(), "main-VU-$mode")

            show(MeterStyle.SPECTRO)
            rule.onNodeWithText("Waiting for spectrum data...").assertExists()
            save(screen(), "main-Spectrum-$mode")

            show(MeterStyle.HISTO)
            rule.onNodeWithContentDescription("Refresh").assertExists()
            save(screen(), "main-Histogram-$mode")

            // Leaving VU for CLASSIC must bring back the dBFS scale and all options.
            show(MeterStyle.CLASSIC)
            assertEquals(MeterSLabels.DBFS, prefs.meterSlabels)
            assertEquals(MeterOption.ALL, prefs.meterOption)
        }
    }

    @Test
    fun levelsLightTheLedBarAndMoveTheVuNeedle() {
        prefs.showLevelMeter = false
        rule.waitForIdle()
        val left = bounds("Left")
        // Strip from 40 px left of and above the Left label to 80 px right of its left edge, down
        // to the window's bottom.
        val strip = Rect(left.left - 40f, left.top - 40f, left.left + 80f, screen().height.toFloat())
        val before = screen()
        feed(0, -6.0, -3.0)
        rule.waitForIdle()
        val after = screen()
        // Counts strip pixels that differ between the idle screen and the -6 dBFS screen; more
        // than 500 means segments lit.
        val changed = (strip.top.toInt() until strip.bottom.toInt()).sumOf { y ->
                (strip.left.toInt() until strip.right.toInt()).count { x -> before.getPixel(x, y) != after.getPixel(x, y) }
            }
        assertTrue("LED bar unchanged by a -6 dBFS level", changed > 500)
        // Lit to the top, the top segment is as tall as the others: none is pushed past the bar's edge.
        feed(0, 0.0, 0.0)
        rule.waitForIdle()
        val full = screen()
        val rows = strip.top.toInt() until strip.bottom.toInt()
        // The column with the most changed pixels at 0 dBFS, which crosses every lit segment.
        val x = (strip.left.toInt() until strip.right.toInt()).maxBy { x -> rows.count { y -> before.getPixel(x, y) != full.getPixel(x, y) } }
        // Changed rows in that column fold into runs of consecutive rows, one per segment. For
        // example, rows 10, 11, 12, 15 and 16 give 10..12 and 15..16, heights 3 and 2.
        val segments = rows.filter { y -> before.getPixel(x, y) != full.getPixel(x, y) }
            .fold(mutableListOf<IntRange>()) { runs, y ->
                if (runs.isNotEmpty() && runs.last().last == y - 1) runs[runs.size - 1] = runs.last().first..y else runs += y..y
                runs
            }.map { it.count() }
        assertEquals(40, segments.size)
        // The first run, the top segment, must be within 1 px of the median height sorted()[20].
        assertEquals("segment heights $segments", segments.sorted()[20].toFloat(), segments.first().toFloat(), 1f)

        show(MeterStyle.VU, MeterMode.Stereo)
        val l = bounds("St1 L")
        val w = bounds("St1 R").center.x - l.center.x
        // w is the distance between the two VU meters' label centres, so one meter's width. The
        // face above the label is w / 1.6 tall, matching the canvas's 1.6 aspect ratio.
        val face = Rect(l.center.x - w / 2f, l.top - w / 1.6f, l.center.x + w / 2f, l.top)
        // Matches the needle's 0xFF9500 orange with margins for antialiasing.
        val orange = { p: Int -> (p shr 16 and 0xFF) > 200 && (p shr 8 and 0xFF) in 110..190 && (p and 0xFF) < 70 }
        val (restCount, restX) = scan(screen(), face, orange)
        // The real clock, the main looper and the Compose clock each advance 20 ms per round, 600
        // ms in all. That is well past the needle's 120 ms attack.
        repeat(30) {
            feed(0, -22.0, -20.0) // +2 VU
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
        }
        val (liveCount, liveX) = scan(screen(), face, orange)
        assertTrue(restCount > 0 && liveCount > 0)
        // A higher reading swings the needle right, so its orange pixels must move by more than an
        // eighth of the meter's width.
        assertTrue("needle at x=$liveX, rest x=$restX", liveX > restX + w / 8f)
        // The goniometer shows NO SIGNAL again once its packets stop.
        val noSignal = { rule.onAllNodesWithText("NO SIGNAL").fetchSemanticsNodes().isNotEmpty() }
        GoniometerBuffer.shared.ingest(0, List(64) { GonioSample(0.5f, -0.5f) }, 0.0)
        rule.waitForIdle()
        assertFalse(noSignal())
        // Real time and the Compose clock both pass the last goniometer packet before NO SIGNAL is
        // expected.
        Thread.sleep(600)
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        assertTrue(noSignal())
    }

    @Test
    fun vectorWebSpansTheSameDbuRangeUnderEachScale() {
        show(MeterStyle.MODERN, MeterMode.Surround)
        // The left half of the window, where the vector view stands beside the meter bank.
        val half = rule.activity.window.decorView.let { Rect(0f, 0f, it.width / 2f, it.height.toFloat()) }
        val green = { p: Int -> (p shr 8 and 0xFF) > 60 && (p shr 16 and 0xFF) < 60 && (p and 0xFF) < 60 }
        // -20 dBFS is 0 dBu, the middle of the -20..+20 dBu scale under every label choice.
        val webArea = { labels: MeterSLabels ->
            prefs.meterSlabels = labels
            rule.waitForIdle()
            repeat(40) {
                // Forty rounds of eight channels at -20 dBFS; each round bumps refreshTick, giving
                // the web time to draw.
                for (i in 0 until 8) feed(i, -20.0, -20.0)
                MeterSerialComm.refreshTick++
                rule.waitForIdle()
            }
            scan(screen(), half, green).first
        }
        try {
            val dbfs = webArea(MeterSLabels.DBFS)
            val vu = webArea(MeterSLabels.VU)
            // The web must cover over 1000 green pixels under dBFS, and under VU differ by less
            // than a tenth. The labels change, not the dBu range.
            assertTrue("web $dbfs px in dBFS, $vu px in VU", dbfs > 1000 && kotlin.math.abs(vu - dbfs) < dbfs / 10)
        } finally {
            // Kept in finally so a failed assertion still leaves the dBFS scale for later tests.
            prefs.meterSlabels = MeterSLabels.DBFS
            rule.waitForIdle()
        }
    }

    @Test
    fun spectrumFollowsItsDataAndAutoLevelKeepsTheRangeOfQuietData() {
        // Fixed range, no offset, no grid and a stereo stream of 2048 bins at -60, so the drawn
        // top depends only on the data.
        prefs.spectrumAutoLevel = false
        prefs.spectrumOffset = 0f
        prefs.spectrumGrid = false
        client.channelFormat = MeterUDPClient.ChannelFormat.STEREO
        client.spectrumData = List(2048) { -60f }
        show(MeterStyle.SPECTRO)
        try {
            /** Top edge of the drawn spectrum, in the middle of its canvas, after a second of frames. */
            fun top(): Int {
                rule.mainClock.advanceTimeBy(1000)
                rule.waitForIdle()
                val b = screen()
                val x = b.width / 2
                // The scan runs down the middle column, from 20 px below Auto Level to the Source
                // Channel control. The first pixel with R+G+B over 60 is the top; first throws if
                // none is lit.
                val from = bounds("Auto Level").bottom.toInt() + 20
                return (from until bounds("Source Channel").top.toInt()).first { y ->
                    val p = b.getPixel(x, y)
                    (p shr 16 and 0xFF) + (p shr 8 and 0xFF) + (p and 0xFF) > 60
                }
            }
            val loud = top()
            client.spectrumData = List(2048) { -80f }
            val quiet = top()
            assertTrue("spectrum top at $quiet, was $loud", quiet > loud + 20)
            // Auto level leaves the range alone while the tracked peak stays below -10 dB, also once the level falls.
            prefs.spectrumAutoLevel = true
            client.spectrumData = List(2048) { -60f }
            top()
            client.spectrumData = List(2048) { -80f }
            top()
            // After loud and then quiet data under auto level, the top must sit within 2 px of
            // where the fixed range drew the quiet data.
            assertEquals(quiet.toFloat(), top().toFloat(), 2f)
        } finally {
            prefs.spectrumAutoLevel = true
            prefs.spectrumOffset = 30f
            prefs.spectrumGrid = true
            client.spectrumData = emptyList()
            client.channelFormat = MeterUDPClient.ChannelFormat.UNKNOWN
        }
    }

    @Test
    fun swipesToggleSpectrumAndHistogramAndUndoEachOther() {
        // From CLASSIC, right opens HISTO and left returns; left opens SPECTRO and right returns.
        swipe(right = true)
        assertEquals(MeterStyle.HISTO, prefs.meterStyle)
        swipe(right = false)
        assertEquals(MeterStyle.CLASSIC, prefs.meterStyle)
        swipe(right = false)
        assertEquals(MeterStyle.SPECTRO, prefs.meterStyle)
        swipe(right = true)
        assertEquals(MeterStyle.CLASSIC, prefs.meterStyle)
        // From VU and back: the VU scale stays, since the swipes leave the style handler alone.
        show(MeterStyle.VU)
        swipe(right = true)
        swipe(right = false)
        assertEquals(MeterStyle.VU, prefs.meterStyle)
        assertEquals(MeterSLabels.VU, prefs.meterSlabels)
        show(MeterStyle.CLASSIC)
        // Without any loudness shown the histogram cannot be opened.
        prefs.showLoudness = false
        prefs.showDialLoudness = false
        rule.waitForIdle()
        swipe(right = true)
        assertEquals(MeterStyle.CLASSIC, prefs.meterStyle)
    }

    @Test
    fun tapResetsPeakHolds() {
        prefs.infinitePeakHold = true
        // Held peaks of -6.5 on channel 0 and -7.5 on channel 4; the -6.5 readout must appear.
        feed(0, -12.0, -6.5)
        feed(4, -12.0, -7.5)
        rule.waitForIdle()
        rule.onNodeWithText("-6.5").assertExists()
        // A tap at the centre clears every hold: the readout goes, and each channel's peakHold
        // falls below -80.
        rule.onRoot().performTouchInput { click(center) }
        rule.waitForIdle()
        rule.onNodeWithText("-6.5").assertDoesNotExist()
        assertTrue(MeterSerialComm.channels.all { it.peakHold < -80.0 })
    }

    @Test
    fun histogramDrawsLiveSamplesAndClearEmptiesTheStore() {
        prefs.histoWindowSec = 60.0
        show(MeterStyle.HISTO)
        val ebuBlue = { p: Int -> (p shr 16 and 0xFF) in 50..75 && (p shr 8 and 0xFF) in 125..150 && (p and 0xFF) > 235 }
        val whole = Rect(0f, 140f, screen().width.toFloat(), screen().height.toFloat())
        assertEquals(0, scan(screen(), whole, ebuBlue).first)
        // Thirty seconds in 0.1 s steps, about 300 readings at -23. The store keeps fewer samples
        // than that, yet more than 20.
        var t = 100.0
        while (t < 130.0) {
            LoudnessHistogramStore.ingestLive(t, -23f, true, -24f, true, -21f, true, false, false, false)
            t += 0.1
        }
        rule.waitForIdle()
        assertTrue(LoudnessHistogramStore.samples.size > 20)
        assertTrue(scan(screen(), whole, ebuBlue).first > 400)
        // Played again from 110 s, past the jump's cooldown, quieter: the replaced cells are drawn.
        val fast = LoudnessHistogramStore.HistoMode.SHORT_TERM
        // The rendered EBU value of the sample at exactly 112 s, in short-term mode with the
        // fallback offsets; first throws if no sample sits there.
        val ebuAt112 = { LoudnessHistogramStore.renderedSamples(fast, fast, LoudnessHistogramStore.HostOffsets.FALLBACK, 0.0).first { it.timeSec == 112.0 }.ebuLUFS }
        assertEquals(-23.0, ebuAt112(), 0.01)
        t = 110.0
        while (t < 115.5) {
            LoudnessHistogramStore.ingestLive(t, -40f, true, -41f, true, -38f, true, false, false, false)
            t += 0.1
        }
        assertEquals(-40.0, ebuAt112(), 0.01)
        // A cell that saw ATSC silence is still open when Clear is clicked; the next reading finds nothing to commit.
        for (i in 0..3) LoudnessHistogramStore.ingestLive(140.0 + i * 0.1, -23f, true, -24f, true, -21f, true, false, false, false, atscSilent = true)
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.waitForIdle()
        assertTrue(LoudnessHistogramStore.samples.isEmpty())
        assertEquals(0, scan(screen(), whole, ebuBlue).first)
        // A reading after Clear commits nothing, so the store stays empty and hasData stays false.
        LoudnessHistogramStore.ingestLive(50.0, -23f, true, -24f, true, -21f, true, false, false, false)
        assertTrue(LoudnessHistogramStore.samples.isEmpty())
        assertFalse(LoudnessHistogramStore.hasData)
    }

    @Test
    fun headerShowsTheLoudnessItReceives() {
        client.integratedLUFS = -23.4
        rule.waitForIdle()
        rule.onNodeWithText("-23.4 LUFS").assertExists()
        // The chart icon opens the histogram and, there, the back arrow returns.
        rule.onNodeWithContentDescription("Histogram").performClick()
        rule.waitForIdle()
        assertEquals(MeterStyle.HISTO, prefs.meterStyle)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        assertEquals(MeterStyle.CLASSIC, prefs.meterStyle)
    }

    @Test
    fun headerShowsAtMostSixMetrics() {
        // Three extra metric views are switched on only while the groups are read, and off again
        // before asserting, so a failure leaves no setting behind.
        prefs.dialPercentView = true
        prefs.leqMomentaryView = true
        prefs.showTruePeak = true
        val groups = loudnessMetricGroups(prefs, client)
        prefs.dialPercentView = false
        prefs.leqMomentaryView = false
        prefs.showTruePeak = false
        assertEquals(6, groups.sumOf { it.items.size })
        assertEquals(listOf("EBU R128", "Dial Anchor"), groups.map { it.groupLabel })
    }
}
