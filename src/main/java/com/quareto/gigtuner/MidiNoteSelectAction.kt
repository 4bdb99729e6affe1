/*
 * Click action that writes one MIDI note into one slot of the shared list, then closes the menu.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

internal class MidiNoteSelectAction(
    private val midiNotes: MutableState<List<Int>>,
    private val index: Int,
    private val midi: Int,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A new list is assigned so the state write recomposes readers such as the check icon.
        val notes = midiNotes.value.toMutableList()
        notes[index] = midi
        midiNotes.value = notes
        expanded.value = false
    }
}
