/*
 * Checks that the launch screen shows the title and subtitle first. Once 4000 ms of Compose time
 * have passed, the title is gone and the main screen's Preferences and Logo controls are shown.
 */
package com.bravirix.meter

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MeterActivity>()

    @Test
    fun splashGivesWayToTheMainScreen() {
        // With auto-advance off, time stands still until advanceTimeBy runs, so the splash is seen
        // on the first frame.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("UDP Audio Meter").assertIsDisplayed()
        rule.onNodeWithText("Professional Multichannel Level Monitoring").assertIsDisplayed()

        rule.mainClock.advanceTimeBy(4_000)
        rule.onNodeWithText("UDP Audio Meter").assertDoesNotExist()
        rule.onNodeWithContentDescription("Preferences").assertIsDisplayed()
        rule.onNodeWithContentDescription("Logo").assertIsDisplayed()
    }
}
