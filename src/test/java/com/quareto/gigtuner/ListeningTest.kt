/*
 * Drives a real TunerViewModel with synthetic audio through listeningTo and polls its state with
 * await in real time. Each test configures the model before listening starts. The @After hook
 * stops the listening and clears the recorder source, so one test's audio thread does not run on
 * into the next.
 */
package com.quareto.gigtuner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    /**
     * Kept so that stop() can reach the model even when an assertion failed mid-test.
     */
    private var viewModel: TunerViewModel? = null

    private fun listen(samples: FloatArray, configure: TunerViewModel.() -> Unit = {}) =
        listeningTo(samples, configure).also { viewModel = it }

    @After fun stop() {
        // Listening is stopped before the source provider is cleared, so a later recorder does not
        // keep this test's samples.
        viewModel?.stopListening()
        ShadowAudioRecord.clearSource()
    }

    @Test fun guidedToneIsReadAsItsStringAndMarkedTuned() {
        // String id 1 is the A2 string of the default standard tuning.
        val state = listen(tone(110.0, 4.0)).await { 1 in it.tunedStringIds }
        assertEquals(InputState.LIVE, state.inputState)
        assertEquals("A2", state.pitch!!.target.scientificName)
        assertEquals("A2", state.pitch!!.detectedNote.scientificName)
        assertEquals(0.0, state.pitch!!.cents, 1.0)
    }

    @Test fun sharpToneIsReadSharpAndNotMarkedTuned() {
        // MIDI 45 plus 30 cents is 110 × 2^(0.3/12) ≈ 111.9 Hz.
        val vm = listen(tone(midiFrequency(45, cents = 30.0), 4.0))
        vm.await { it.pitch != null }
        // Keeps listening for a further 1.5 s, so a tuned mark has time to appear if the tolerance
        // let one through.
        Thread.sleep(1_500)
        val state = vm.state.value
        assertEquals("A2", state.pitch!!.target.scientificName)
        assertEquals(30.0, state.pitch!!.cents, 2.0)
        assertTrue(state.tunedStringIds.isEmpty())
    }

    @Test fun selectedStringIsTheOnlyTargetUntilTappedAgain() {
        // Index 0 is E2, about 82.4 Hz. 110 Hz lies five semitones above it, so the reading is
        // +500 cents, not a switch to A2.
        val vm = listen(tone(110.0, 6.0)) { selectString(0) }
        val selected = vm.await { it.pitch != null }.pitch!!
        assertEquals("E2", selected.target.scientificName)
        assertEquals(500.0, selected.cents, 2.0)
        // Null ends the selection, and the nearest string becomes the target again.
        vm.selectString(null)
        assertEquals("A2", vm.await { it.pitch != null }.pitch!!.target.scientificName)
    }

    @Test fun capoRaisesTheTargets() {
        // With a capo at fret 2 the A2 string (MIDI 45) sounds MIDI 47, so a 123.5 Hz tone reads
        // as B2 at 0 cents.
        val vm = listen(tone(midiFrequency(47), 4.0)) { setCapo(2) }
        val pitch = vm.await { it.pitch != null }.pitch!!
        assertEquals("B2", pitch.target.scientificName)
        assertEquals(0.0, pitch.cents, 1.0)
    }

    @Test fun chromaticNamesAnyNoteWithItsCents() {
        val pitch = listen(tone(midiFrequency(60, cents = 12.0), 4.0)) { setMode(TunerMode.CHROMATIC) }
            .await { it.pitch != null }.pitch!!
        assertEquals("C4", pitch.detectedNote.scientificName)
        assertEquals(12.0, pitch.cents, 2.0)
    }

    /**
     * Open E major from low E to high E, one MIDI note per string.
     */
    private val openEMajor = intArrayOf(40, 47, 52, 56, 59, 64)

    @Test fun chordIdFillsEachStringAndNamesTheChord() {
        // Six plucks take 0.6 + 6 × (0.8 + 0.6) = 9.0 s of audio, which is why await gets 12 s.
        val vm = listen(plucks(*openEMajor.map { midiFrequency(it) }.toDoubleArray())) {
            setChordReferenceTuning(Tuning.common.first())
        }
        val state = vm.await(12_000) { it.chord != null }
        assertEquals("E", state.chord!!.name)
        assertEquals(openEMajor.toList(), state.guidedChordSlots.map { it!!.midiNote })
        assertEquals("G♯3", state.guidedChordSlots[3]!!.name)
        // 6 is one past the last slot, meaning the scan is done.
        assertEquals(6, state.guidedChordIndex)

        // A filled slot is cleared and the scan rewinds to it; the chord waits for it again.
        vm.toggleGuidedChordString(2)
        assertNull(vm.state.value.guidedChordSlots[2])
        assertEquals(2, vm.state.value.guidedChordIndex)
        assertNull(vm.state.value.chord)
        // Skipping the pending slot completes the scan without it.
        vm.toggleGuidedChordString(2)
        assertEquals(setOf(2), vm.state.value.skippedGuidedChordIndices)
        assertEquals("E", vm.state.value.chord!!.name)
        // A reset empties the slots but keeps the skip; clearing skips starts again at 0.
        vm.resetGuidedChordScan()
        assertTrue(vm.state.value.guidedChordSlots.all { it == null })
        assertEquals(setOf(2), vm.state.value.skippedGuidedChordIndices)
        vm.clearGuidedChordSkips()
        assertTrue(vm.state.value.skippedGuidedChordIndices.isEmpty())
        assertEquals(0, vm.state.value.guidedChordIndex)
    }

    @Test fun skippedChordStringIsLeftOut() {
        val vm = listen(plucks(*openEMajor.drop(1).map { midiFrequency(it) }.toDoubleArray())) {
            setChordReferenceTuning(Tuning.common.first())
            // Toggling the pending slot 0 before any sound skips it, so the five plucks fill slots
            // 1 to 5.
            toggleGuidedChordString(0)
        }
        val state = vm.await(12_000) { it.chord != null }
        assertNull(state.guidedChordSlots[0])
        assertEquals(openEMajor.drop(1), state.guidedChordSlots.drop(1).map { it!!.midiNote })
        // Without the low E the B below is the bass.
        assertEquals("E/B", state.chord!!.name)
    }

}
