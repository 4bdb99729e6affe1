/*
 * Fills the custom tuning dialog's lazy list in a fixed order: a hint, the tuning name field, a
 * guitar map preview and six string rows. The name and the notes live in state objects owned by
 * the caller, so edits made here are visible to it. The map redraws from the same note list that
 * the rows change.
 */
package com.quareto.gigtuner

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class CustomTuningDialogLazyListLambda(
    private val nameState: MutableState<String>,
    private val midiNotesState: MutableState<List<Int>>,
    private val positionLabels: List<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            TuningDialogSection {
                Text(
                    stringResource(R.string.choose_notes_for_each_string),
                    color = InstrumentColors.Secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        lazyColumn.item {
            TextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Tuning Name") },
            )
        }
        lazyColumn.item {
            TuningDialogSection {
                // Passing -1 matches none of the row indices 0 to 5.
                TuningGuitarMap(
                    selectedIndex = -1,
                    midiNotes = midiNotesState.value,
                )
            }
        }
        // The count is fixed at 6, so positionLabels and the note list each need at least six
        // entries.
        lazyColumn.items(
            count = 6,
            itemContent = CustomTuningDialogItemLambda(positionLabels, midiNotesState)
        )
    }

}
