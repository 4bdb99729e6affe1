package com.quareto.gigtuner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Saves the current tuning and capo as a song, into a chosen setlist or a new one (a null
 * setlist id). It stays open while saveSong refuses.
 */
@Composable
internal fun SaveSongDialog(state: TunerUiState, viewModel: TunerViewModel, dismiss: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val setlistId = remember { mutableStateOf(state.setlists.firstOrNull()?.id) }
    val newSetlistName = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        containerColor = InstrumentColors.PanelRaised,
        title = { Text("Save song") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${state.configuration.displayName}, capo ${state.configuration.capo}", color = InstrumentColors.Secondary)
                NameField(name, "Song name")
                NameField(note, "Note")
                state.setlists.forEach { setlist ->
                    SetlistChoice(setlist.name, setlistId.value == setlist.id) { setlistId.value = setlist.id }
                }
                SetlistChoice("New setlist", setlistId.value == null) { setlistId.value = null }
                if (setlistId.value == null) {
                    NameField(newSetlistName, "New setlist name")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (viewModel.saveSong(name.value, note.value, setlistId.value, newSetlistName.value)) dismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
    )
}

@Composable
private fun SetlistChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, color = InstrumentColors.Text)
    }
}

/**
 * Stays open while createSetlist refuses the name.
 */
@Composable
internal fun NewSetlistDialog(viewModel: TunerViewModel, dismiss: () -> Unit) {
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        containerColor = InstrumentColors.PanelRaised,
        title = { Text("New setlist") },
        text = {
            NameField(name, "Setlist name")
        },
        confirmButton = {
            TextButton(onClick = { if (viewModel.createSetlist(name.value) != null) dismiss() }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
    )
}

@Composable
private fun NameField(value: MutableState<String>, label: String) {
    TextField(value.value, { value.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })
}
