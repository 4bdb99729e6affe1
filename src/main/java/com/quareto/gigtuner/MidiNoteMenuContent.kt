/*
 * Fills a dropdown menu for one slot of the shared MIDI note list with 49 entries, notes 28
 * through 76, each showing its text, a check icon when selected, and a click action that stores
 * the note and closes the menu.
 */
package com.quareto.gigtuner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MidiNoteMenuContent(
    private val midiNotes: MutableState<List<Int>>,
    private val index: Int,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // One menu entry per selectable MIDI note
        (28..76).forEach { midi ->
            val onSelect = remember(midiNotes, index, midi, expanded) {
                MidiNoteSelectAction(midiNotes, index, midi, expanded)
            }
            DropdownMenuItem(
                text = { MidiNoteText(midi, index) },
                onClick = onSelect,
                leadingIcon = { MidiNoteCheckIcon(index, midi, midiNotes)() },
            )
        }
    }
}
