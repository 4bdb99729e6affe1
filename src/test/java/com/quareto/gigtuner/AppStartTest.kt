/*
 * Robolectric UI tests that launch MainActivity through ActivityScenario, so each test decides
 * whether RECORD_AUDIO is granted before the activity exists. The empty Compose rule then queries
 * whatever that launch puts on screen. Before every test WavMicrophone.install gives recorders
 * silence, and a test that needs sound installs samples again before launching. After every test
 * the ShadowAudioRecord source provider is cleared so the next test starts fresh. BrokenRecorder
 * swaps in a shadow whose startRecording throws, to reach the error state.
 */
package com.quareto.gigtuner

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * createEmptyComposeRule starts no activity itself, so every rule query must come after
     * launch() inside the use block.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun silence() = WavMicrophone.install()

    @After fun clear() = ShadowAudioRecord.clearSource()

    private fun launch(granted: Boolean = true): ActivityScenario<MainActivity> {
        // The grant has to come before ActivityScenario.launch; without it the activity asks for
        // the permission, which refusedPermissionShowsDenied relies on.
        if (granted) shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun narrowScreenShowsTheTunerPageAndTheToneItHears() {
        WavMicrophone.install(tone(110.0, 6.0))
        // Background listening threads that throw would not fail the test on their own, so their
        // errors are gathered in a list that is safe to add to from any thread.
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        try {
            launch().use {
                rule.onNodeWithText("Standard").assertIsDisplayed()
                rule.onNodeWithText("Listening").assertIsDisplayed()
                // The tone reaches the tuner in real time, so this polls for up to 5 s. 110 Hz is
                // A2, the standard tuning's fifth string.
                rule.waitUntil(5_000) { rule.onAllNodesWithText("Target A2").fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithText(" cents  ·  110.0 Hz", substring = true).assertIsDisplayed()
                // On a narrow screen only the tuner page is composed, so the setlists page's
                // button must not exist.
                rule.onAllNodesWithText("New setlist").assertCountEquals(0)
                rule.onNodeWithText("Stop").performClick()
                // Once stopped, no reading arrives and no listening thread ends with an exception.
                rule.onNodeWithText("Ready").assertIsDisplayed()
                rule.onNodeWithText("Play a note").assertIsDisplayed()
            }
        } finally {
            // Restored in finally so a failed assertion does not leave the collecting handler in
            // place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Checked after use has closed the scenario, so errors thrown while the activity shuts
        // down are counted too.
        assertEquals(listOf<Throwable>(), uncaught)
    }

    @Config(qualifiers = "w900dp-h600dp")
    @Test fun wideScreenShowsTheRailBesideThePageAndSwitchesPages() {
        launch().use {
            // At 900dp wide the tuning name shows up twice, once in the rail and once on the page.
            rule.onAllNodesWithText("Standard").assertCountEquals(2)
            rule.onNodeWithText("Listening").assertIsDisplayed()
            rule.onNodeWithText("Setlists").performClick()
            rule.onNodeWithText("No setlists", substring = true).assertIsDisplayed()
            rule.onNodeWithText("Tuner").performClick()
            rule.onNodeWithText("Listening").assertIsDisplayed()
        }
    }

    @Suppress("DEPRECATION") // ComponentActivity hands the result on to the Activity Result API.
    @Test fun refusedPermissionShowsDenied() {
        launch(granted = false).use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
                // Calling the deprecated callback directly stands for the user refusing the dialog
                // that the activity opened.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            rule.onNodeWithText("Microphone access denied").assertIsDisplayed()
        }
    }

    /**
     * The shadow applies to this test only, so every AudioRecord the activity creates fails when
     * it starts.
     */
    @Config(shadows = [BrokenRecorder::class])
    @Test fun failingRecorderShowsError() {
        launch().use {
            rule.onNodeWithText("Microphone unavailable").assertIsDisplayed()
        }
    }
}

/** A recorder that fails to start, as one held by another app does. */
@Implements(AudioRecord::class)
class BrokenRecorder {
    /**
     * startRecording is the only override, and it throws the same exception type and message as
     * starting an uninitialized AudioRecord.
     */
    @Implementation
    fun startRecording(): Unit = throw IllegalStateException("startRecording() called on an uninitialized AudioRecord.")
}
