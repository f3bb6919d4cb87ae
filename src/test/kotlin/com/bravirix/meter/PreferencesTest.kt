/*
 * Drives MeterActivity's preferences window through Compose test APIs under Robolectric, with
 * native graphics on a 1280×800 dp screen, and checks each action against the shared
 * AppPreferences and MeterUDPClient. Nodes are found by text within the "prefsSidebar" or
 * "prefsPage" test-tagged trees, so that the same words elsewhere on screen are not hit. UI-only
 * steps advance the Compose clock and the main looper together through idle. Tests that involve a
 * stub server use waitUntil, which also lets real time pass for the network threads. cleanUp puts
 * the port and several flags back and saves them, because settings persist across tests and
 * restarts.
 */
package com.bravirix.meter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
import kotlin.math.PI
import kotlin.math.sin

/** The preferences window and its pages, clicked through MeterActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PreferencesTest {
    /**
     * The rule launches MeterActivity for each test and gives access to its activity, clock and
     * semantics tree.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MeterActivity>()

    private val prefs = AppPreferences.shared
    private val client = MeterUDPClient.shared
    /**
     * Holds the one stub a test started, so cleanUp can kill it even when the test fails.
     */
    private var stub: Process? = null

    @Before
    fun passSplash() {
        // Four seconds of virtual time take the activity past its splash screen before anything is
        // clicked.
        idle(4000)
    }

    @After
    fun cleanUp() {
        stub?.destroy()
        stub?.waitFor()
        client.stopAllListeningAndReset()
        // Port 6000 is the lowest accepted value and is the port portOutsideTheRangeIsRefused
        // expects at its start.
        prefs.unicastPort = 6000
        prefs.showPortSelector = false
        prefs.debugConn = false
        // Saving writes the restored values to the settings file, so a later recreate or test does
        // not read back a changed port or flag.
        prefs.saveSettings()
    }

    private fun idle(ms: Long) {
        // Advancing the Compose clock and the looper by the same amount lets animations and posted
        // main-thread work progress together; waitForIdle then settles any recomposition.
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /** Network threads run in real time: sleep in small steps, idling the looper between. */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // The assertion fires only once the deadline has passed with the condition still
            // false.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle(50)
        }
    }

    private fun openPreferences() {
        rule.onNodeWithContentDescription("Preferences").performClick()
        idle(100)
    }

    private fun section(name: String) {
        // Limiting the match to the sidebar keeps a page heading with the same words from being
        // clicked instead.
        rule.onNode(hasText(name) and hasAnyAncestor(hasTestTag("prefsSidebar")), useUnmergedTree = true).performClick()
        idle(100)
    }

    /** The first node with this text on the current page. */
    private fun page(text: String): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("prefsPage")), useUnmergedTree = true).onFirst()

    private fun click(text: String) {
        // Pages without a scroll container need no scrolling.
        page(text).apply { runCatching { performScrollTo() } }.performClick()
        idle(100)
    }

    /** Closes the preferences window. */
    private fun done() {
        // Excluding nodes under prefsPage makes sure the window's own Done button is clicked, not
        // a page button with the same label.
        rule.onNode(hasText("Done") and !hasAnyAncestor(hasTestTag("prefsPage")), useUnmergedTree = true).performClick()
        idle(100)
    }

    /** The text field holding this text (the dialog merges its texts, so the unmerged tree). */
    private fun field(text: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and hasText(text), useUnmergedTree = true)

    @Test
    fun eachSectionShowsItsPageAndTheLastOneIsKept() {
        openPreferences()
        // The window lies over the meters, which keep their height, and a sheet opened over it shows.
        val meterLabels = rule.onAllNodesWithText("Left", useUnmergedTree = true).fetchSemanticsNodes()
        assertTrue(meterLabels.isNotEmpty() && meterLabels.all { it.size.height > 0 })
        // Setting the flag directly brings up the "Select Meter" sheet without any discovery, to
        // check that it appears on top of the window.
        client.needsServerSelection = true
        idle(100)
        assertTrue(rule.onNodeWithText("Select Meter").fetchSemanticsNode().size.height > 0)
        client.needsServerSelection = false
        idle(100)
        // Each pair is a sidebar entry and a text found only on its page, so assertExists proves
        // the right page is showing.
        val pages = listOf(
            "Display" to "Keep Screen Awake",
            "Peak & Scale" to "Infinite Peak Hold",
            "Loudness" to "Integrated Gating Mode",
            "Meter Style" to "Auto Format",
            "Spectrum" to "Smoothing Factor",
            "Connection" to "Register with Meter",
            "User Presets" to "Preset name",
            "Util" to "Debug Connection Info",
            "Help" to "Connection Setup",
        )
        for ((name, text) in pages) {
            section(name)
            page(text).assertExists()
        }
        done()
        // Help was the last section visited, so it is the one that should be kept.
        assertEquals(PrefsSection.HELP, prefs.lastPrefsSection)
        openPreferences()
        page("Connection Setup").assertExists()
        // Display is visited last, so it becomes the kept section for whatever runs next.
        section("Display")
        done()
    }

    @Test
    fun vuStyleForcesVuScaleAndAverageAndSurvivesARestart() {
        // The scale in use before VU is saved so the test can check it is given back when VU is
        // left.
        val scaleBefore = prefs.meterSlabels
        openPreferences()
        section("Meter Style")
        click("VU")
        assertEquals(MeterStyle.VU, prefs.meterStyle)
        assertEquals(MeterSLabels.VU, prefs.meterSlabels)
        assertEquals(MeterOption.AVERAGE, prefs.meterOption)
        // The VU style also turns peak hold off.
        assertFalse(prefs.showPeakHold)
        // Only the VU scale is offered now.
        section("Peak & Scale")
        page("dBFS").assertDoesNotExist()
        done()

        // A restart reads the settings file again.
        prefs.meterStyle = MeterStyle.CLASSIC
        rule.activityRule.scenario.recreate()
        idle(4000)
        assertEquals(MeterStyle.VU, prefs.meterStyle)
        assertEquals(MeterSLabels.VU, prefs.meterSlabels)

        // Leaving VU gives the scale back and the Peak+Average option.
        openPreferences()
        section("Meter Style")
        click("LED")
        assertEquals(MeterStyle.CLASSIC, prefs.meterStyle)
        assertEquals(scaleBefore, prefs.meterSlabels)
        // ALL is the Peak+Average option that comes back after leaving VU.
        assertEquals(MeterOption.ALL, prefs.meterOption)
        done()
    }

    @Test
    fun portOutsideTheRangeIsRefused() {
        openPreferences()
        section("Connection")
        click("Change Port")
        // 5999 is one below the lower limit and 70000 is above 65535, so both sides of the range
        // are tried.
        for (bad in listOf("5999", "70000")) {
            // The field is found by the text it holds, which is the current port.
            field(prefs.unicastPort.toString()).performTextReplacement(bad)
            idle(100)
            assertEquals(6000, prefs.unicastPort)
            page("Invalid port: use 6000–65535").assertExists()
            // Registration stays disabled while the field holds an invalid port.
            rule.onNodeWithText("Register with Meter").assertIsNotEnabled()
            // The field now holds the bad text, so it is found by that text and set back to 6000
            // before the next try.
            field(bad).performTextReplacement("6000")
            idle(100)
        }
        field("6000").performTextReplacement("6001")
        idle(100)
        // A valid port is stored as soon as it is typed, with no confirm step.
        assertEquals(6001, prefs.unicastPort)
        done()
    }

    @Test
    fun pickingADiscoveredServerConnects() {
        startStub("PrefsPickStub")
        openPreferences()
        section("Connection")
        // The check is kept as a lambda because it is used again after the pick restarts the
        // client.
        val listed = { client.discoveredServers.any { it.device == "PrefsPickStub" } }
        waitUntil("the stub in the list", cond = listed)
        val id = client.discoveredServers.first { it.device == "PrefsPickStub" }.id
        click("PrefsPickStub")
        // The wait requires both the chosen ID and incoming data, not just the selection.
        waitUntil("data from the stub") { client.connectedServerID == id && client.isReceivingData }
        assertEquals(id, prefs.lastConnectedServerID)
        // The pick restarted the client; the stub is listed again, as the connected one.
        waitUntil("the stub listed again", cond = listed)
        page("Connected").assertExists()
        done()
    }

    @Test
    fun manualRegistrationConnects() {
        // The stub listens on 6123 instead of a discovery port, so only a manual registration to
        // that port can reach it.
        startStub("PrefsManualStub", "-port", "6123")
        openPreferences()
        section("Connection")
        click("Change Port")
        field(prefs.unicastPort.toString()).performTextReplacement("6123")
        // The host field is likewise found by the host it currently holds.
        field(prefs.unicastHost).performTextReplacement("127.0.0.1")
        idle(100)
        click("Register with Meter")
        // The connected ID is host:port, as built from the two fields.
        waitUntil("data from the stub") { client.connectedServerID == "127.0.0.1:6123" && client.isReceivingData }
        assertEquals("127.0.0.1", prefs.unicastHost)
        done()
    }

    @Test
    fun debugLineShowsTheMeterRefreshRate() {
        // Robolectric empties the main looper after each test, which drops the once-a-second tick
        // that MeterStats starts on first use; a device's process keeps it. Start it again.
        MeterStats::class.java.getDeclaredMethod("startTimer").apply { isAccessible = true }.invoke(MeterStats)
        startStub("PrefsDebugStub")
        openPreferences()
        section("Util")
        click("Debug Connection Info")
        done()
        // The regex captures the number in the debug line; a line without a match is treated as 0.
        val rate = Regex("Meter Refresh Rate:([0-9]+)/sec")
        val decor = rule.activity.window.decorView
        // The bitmap matches the window size and is drawn into again on each wait step.
        val frame = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        waitUntil("a meter refresh rate above 0") {
            decor.draw(Canvas(frame))       // Robolectric draws no frames itself: the test is the display
            rule.onAllNodesWithText("Meter Refresh Rate:", substring = true).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .any { (rate.find(it.text)?.groupValues?.get(1)?.toInt() ?: 0) > 0 }
        }
        // The line must also have room on screen, not be clipped to 0 px inside its button.
        assertTrue(rule.onNodeWithText("Meter Refresh Rate:", substring = true, useUnmergedTree = true).fetchSemanticsNode().size.height > 0)
    }

    @Test
    fun presetSavedChangedLoadedAndDeleted() {
        // Recording the starting value makes the check hold whichever way Vector Lines was set
        // before.
        val before = prefs.vectorLines
        openPreferences()
        section("User Presets")
        // The preset name field is the text field on the User Presets page.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("prefsPage")), useUnmergedTree = true)
            .performTextReplacement("PrefsTestPreset")
        click("Save")
        assertTrue("PrefsTestPreset" in prefs.savedPresets)
        section("Display")
        click("Vector Lines")
        assertEquals(!before, prefs.vectorLines)
        section("User Presets")
        click("PrefsTestPreset")
        click("Load")
        // Loading the preset puts back the Vector Lines value it was saved with, undoing the
        // toggle.
        assertEquals(before, prefs.vectorLines)
        assertEquals("PrefsTestPreset", prefs.activePresetName)
        click("Delete")
        assertFalse("PrefsTestPreset" in prefs.savedPresets)
        // Deleting the preset must also remove its name from the page, not just from savedPresets.
        page("PrefsTestPreset").assertDoesNotExist()
        done()
    }

    @Test
    fun logoSavedFromAnImageAndDeleted() {
        val logo = LogoImageManager.shared
        // Clearing any saved logo first means hasCustomLogo only becomes true through this test's
        // save.
        logo.delete()
        openPreferences()
        section("Util")
        click("Choose Logo…")
        click("Choose Image")
        // Answer the photo picker with a PNG the test makes.
        val png = ByteArrayOutputStream().also {
            // A 40×20 opaque red image, so every pixel of any crop from it is red.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://prefs.test/logo.png")
        val activity = rule.activity
        // The content resolver is made to return these PNG bytes for the URI handed back below.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // This is the picker intent that "Choose Image" started; answering it with RESULT_OK and
        // the URI feeds the image in.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle(100)
        page("Adjust & Crop").assertExists()
        click("Save")
        assertTrue(logo.hasCustomLogo)
        val bitmap = logo.customLogoBitmap!!
        // The saved logo is 130 pixels wide whatever the 40×20 source size.
        assertEquals(130, bitmap.width)
        // The crop fills the square from the middle of the red image.
        assertEquals(0xFFFF0000.toInt(), bitmap.getPixel(65, 65))
        click("Remove Custom Logo")
        assertFalse(logo.hasCustomLogo)
        // Once the custom logo is gone, the option to remove it disappears too.
        page("Remove Custom Logo").assertDoesNotExist()
        click("Close")
        done()
    }

    @Test
    fun helpShowsASectionsText() {
        openPreferences()
        section("Help")
        click("Peak and Scale")
        page("Meter Scale").assertExists()
        done()
        // The toolbar's Help button opens a separate help view, which is distinct from the Help
        // page in preferences.
        rule.onNodeWithContentDescription("Help").performClick()
        idle(100)
        rule.onNodeWithText("Swipe Up", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Close", useUnmergedTree = true).performClick()
        idle(100)
        // Closing the help view clears showingHelp.
        assertFalse(prefs.showingHelp)
    }

    @Test
    fun renamingAChannelChangesItsLabelOnTheMeters() {
        try {
            openPreferences()
            // The LED surround bank names each channel (an earlier stub may have set Stereo).
            section("Meter Style")
            // LED sets the CLASSIC style, and Surround picks the bank that names each channel, so
            // a "Left" field exists.
            click("LED")
            click("Surround")
            assertEquals(MeterStyle.CLASSIC, prefs.meterStyle)
            section("Util")
            field("Left").performScrollTo().performTextReplacement("Main L")
            click("Save Names")
            // Channel 0's label is the one renamed from "Left".
            assertEquals("Main L", prefs.label(0))
            done()
            rule.onAllNodesWithText("Main L", useUnmergedTree = true).onFirst().assertExists()
        } finally {
            // Labels are reset even if an assertion failed, so later tests see the default channel
            // names.
            prefs.resetChannelLabels()
        }
    }

    /** Starts stubs/MeterServer.java with a 2-channel 1 kHz WAV written here. */
    private fun startStub(name: String, vararg args: String) {
        // RATE frames make a one-second WAV, which the stub loops.
        val wav = File.createTempFile("prefs", ".wav").apply { deleteOnExit() }
        // Both channels get the same 0.5-amplitude 1 kHz sine. The process is kept in stub so
        // cleanUp can stop it.
        stub = StubServer.start(StubServer.wav(wav, StubServer.RATE) { _, t -> 0.5 * sin(2 * PI * 1000 * t) }, name, *args)
    }
}
