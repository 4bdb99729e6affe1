/*
 * Draws a brass check-circle icon beside a MIDI note only when that note is the value currently
 * stored at the given slot of the shared note list.
 */
package com.quareto.gigtuner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MidiNoteCheckIcon(
    private val index: Int,
    private val midi: Int,
    private val midiNotes: MutableState<List<Int>>,
) {
    @Composable
    operator fun invoke() {
        // Reading midiNotes.value here recomposes the icon whenever a new list is assigned, and an
        // index outside the list throws.
        if (midiNotes.value[index] == midi) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                tint = InstrumentColors.Brass,
            )
        }
    }
}
