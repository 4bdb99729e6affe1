/*
 * UI tests of the tuning picker on a launched MainActivity. Each choice is made by opening the
 * picker, scrolling its list to the entry and clicking it. A fresh TunerViewModel then shows what
 * was persisted.
 */
package com.quareto.gigtuner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TuningPickerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun restarted() = TunerViewModel(application()).state.value

    private fun pick(choice: String) {
        rule.onNodeWithText("Tuning").performClick()
        // The picker list may hold the entry out of sight, so the scrollable node is scrolled to
        // it before the click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(choice))
        rule.onNodeWithText(choice).performClick()
    }

    @Test fun presetChosenInThePickerIsKeptAfterARestart() {
        pick("Drop D")
        rule.onNodeWithText("Drop D").assertIsDisplayed()
        assertEquals("Drop D", restarted().configuration.tuning.name)
    }

    @Test fun chromaticAndChordPanelsSetTheirModes() {
        pick("Chromatic")
        rule.onNodeWithText("Chromatic").assertIsDisplayed()
        assertEquals(TunerMode.CHROMATIC, restarted().configuration.mode)
        pick("Chord ID")
        // The chord panel is recognised by its "Reset scan" button.
        rule.onNodeWithText("Reset scan").assertIsDisplayed()
        assertEquals(TunerMode.CHORD, restarted().configuration.mode)
    }

    @Test fun customTuningMadeInTheEditorIsSavedChosenAndKept() {
        pick("New custom tuning")
        rule.onNodeWithText("Save").performClick()
        // A blank name saves nothing and the editor stays.
        rule.onNodeWithText("Choose notes for each string").assertIsDisplayed()
        // No tuning marked custom was stored by the blank save.
        assertEquals(0, restarted().tunings.count { it.isCustom })

        // The editor's only text field is the name field.
        rule.onNode(hasSetTextAction()).performTextInput("Low C")
        rule.onNodeWithText("String 6").performClick()
        // String 6 is the lowest string, so choosing C2 replaces E2.
        rule.onNodeWithText("C2").performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Low C").assertIsDisplayed()

        rule.onNodeWithText("Tuning").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Low C"))
        rule.onNodeWithText("CUSTOM TUNINGS").assertExists()
        // A single node must carry the name, the note list and the "Selected" description, so the
        // merged row is matched as a whole.
        rule.onNode(hasText("Low C") and hasText("C2  A2  D3  G3  B3  E4") and hasContentDescription("Selected")).assertIsDisplayed()
        val state = restarted()
        assertEquals("Low C", state.configuration.tuning.name)
        // C2 is MIDI 36, replacing standard tuning's 40; the other five strings are unchanged.
        assertEquals(listOf(36, 45, 50, 55, 59, 64), state.configuration.tuning.strings.map { it.midiNote })
    }
}
