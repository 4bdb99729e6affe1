/*
 * Exercises setlists and songs in two ways: through the Compose UI of a launched MainActivity, and
 * directly on TunerViewModel instances. A fresh TunerViewModel(application()) reads what the
 * previous one stored, so building a second one stands for restarting the app. Songs capture the
 * tuning and capo in effect when saved. Applying a song, or stepping through a setlist in stage
 * mode, sets them back.
 */
package com.quareto.gigtuner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetlistsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The second common preset, which the picker shows as "Drop D".
     */
    private val dropD = Tuning.common[1]

    @Test fun songSavedFromTheTunerIsListedAndAppliedFromTheLibrary() {
        rule.onNodeWithText("Tuning").performClick()
        rule.onNodeWithText("Drop D").performClick()
        // The capo control sits below the fold, so it is scrolled to first. Two clicks raise the
        // capo from 0 to 2.
        rule.onNodeWithContentDescription("Raise Capo").performScrollTo().performClick().performClick()
        rule.onNodeWithText("Save song").performScrollTo().performClick()
        rule.onNodeWithText("Song name").performTextInput("Jolene")
        // Typing a new setlist name, with no existing setlist chosen, makes the save create
        // "Friday" and put the song in it.
        rule.onNodeWithText("New setlist name").performTextInput("Friday")
        rule.onNodeWithText("Save").performClick()

        rule.onNodeWithText("Setlists").performScrollTo().performClick()
        rule.onNodeWithText("Friday").assertIsDisplayed()
        // The song's subtitle joins the tuning name and capo.
        rule.onNodeWithText("Drop D · capo 2").assertIsDisplayed()
        rule.onNodeWithText("Tuner").performClick()
        rule.onNodeWithText("Tuning").performClick()
        // Standard is chosen first so that applying the song visibly changes the tuning back to
        // Drop D.
        rule.onNodeWithText("Standard").performClick()
        rule.onNodeWithText("Setlists").performClick()
        rule.onNodeWithText("Jolene").performClick()
        // Applying the song goes back to the tuner with its tuning and capo.
        rule.onNodeWithText("Drop D").assertIsDisplayed()
        // A new view model reads the stored configuration, showing that applying the song was
        // persisted and not only shown.
        assertEquals(dropD to 2, TunerViewModel(application()).state.value.configuration.let { it.tuning to it.capo })
    }

    @Test fun setlistAndSongRulesAndTheyOutliveARestart() {
        val vm = TunerViewModel(application())
        // A name of only spaces makes no setlist and gives null.
        assertNull(vm.createSetlist("   "))
        // With no setlist id, a blank new-setlist name makes the save fail.
        assertFalse(vm.saveSong("Intro", "", setlistId = null, newSetlistName = " "))
        assertTrue(vm.state.value.setlists.isEmpty())
        vm.setMode(TunerMode.CHROMATIC)
        val id = vm.createSetlist(" Friday ")!!
        // This save fails while the mode is chromatic. After chooseTuning, the save with a real
        // name on 363 succeeds.
        assertFalse(vm.saveSong("Intro", "", id))
        vm.chooseTuning(dropD)
        assertFalse(vm.saveSong(" ", "", id))
        // Names are trimmed: " Intro " is stored as "Intro" and " Friday " as "Friday".
        assertTrue(vm.saveSong(" Intro ", "open", id))
        assertTrue(vm.saveSong("Outro", "", id))
        val intro = vm.state.value.setlists.single().songs.first()
        assertEquals(listOf("Friday", "Intro", "open", dropD.id), listOf(vm.state.value.setlists.single().name, intro.name, intro.note, intro.tuningId))

        vm.deleteSong(id, intro.id)
        // Built after the delete, to show the removal was stored.
        val kept = TunerViewModel(application()).state.value.setlists
        assertEquals(listOf("Outro"), kept.single().songs.map { it.name })
        // A song whose tuning is gone falls back to the first common tuning.
        vm.applySong(SavedSong(name = "Lost", tuningId = "removed", capo = 4))
        assertEquals(Tuning.common.first(), vm.state.value.configuration.tuning)
        assertEquals(4, vm.state.value.configuration.capo)
    }

    @Test fun stageStepsThroughTheSongsAndStopsAtTheEnds() {
        val vm = TunerViewModel(application())
        val empty = vm.createSetlist("Empty")!!
        // A setlist with no songs does not start the stage.
        vm.beginStage(empty)
        assertNull(vm.state.value.stageSetlistId)
        val id = vm.createSetlist("Friday")!!
        vm.setCapo(1)
        // "One" is saved with standard tuning and capo 1, and "Two" with Drop D and capo 3.
        vm.saveSong("One", "", id)
        vm.chooseTuning(dropD)
        vm.setCapo(3)
        vm.saveSong("Two", "", id)
        // Back to standard, so beginStage must apply song one for the capo assertion to pass.
        vm.chooseTuning(Tuning.common.first())

        vm.beginStage(id)
        assertEquals(id to 0, vm.state.value.stageSetlistId to vm.state.value.stageSongIndex)
        assertEquals(1, vm.state.value.configuration.capo)
        vm.moveStage(1)
        // The second step would go past the last song, so the index stays at 1.
        vm.moveStage(1)
        assertEquals(1, vm.state.value.stageSongIndex)
        assertEquals(dropD to 3, vm.state.value.configuration.tuning to vm.state.value.configuration.capo)
        vm.moveStage(-1)
        // The second step back stops at 0.
        vm.moveStage(-1)
        assertEquals(0, vm.state.value.stageSongIndex)
        // A setlist emptied on stage steps nowhere.
        vm.state.value.setlists.single { it.id == id }.songs.forEach { vm.deleteSong(id, it.id) }
        // With every song deleted there is nowhere to step, and the index stays at 0.
        vm.moveStage(1)
        assertEquals(0, vm.state.value.stageSongIndex)
        vm.endStage()
        assertNull(vm.state.value.stageSetlistId)
    }

    @Test fun blankSetlistNameLeavesTheDialogOpen() {
        rule.onNodeWithText("Setlists").performClick()
        rule.onNodeWithText("New setlist").performClick()
        // A blank name leaves the dialog open, shown by its field still being on screen.
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("Setlist name").assertIsDisplayed()
        rule.onNodeWithText("Setlist name").performTextInput("Sunday")
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("Sunday").assertIsDisplayed()
        // The new setlist has no songs, so no stage button is offered.
        rule.onNodeWithText("Start stage").assertDoesNotExist()
    }
}
