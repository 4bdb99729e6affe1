package com.quareto.gigtuner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The setlists with their songs. onPage goes back to the tuner; the wide layout passes none, as
 * its rail switches pages.
 */
@Composable
fun SetlistLibrary(
    state: TunerUiState,
    viewModel: TunerViewModel,
    onComposer: () -> Unit,
    onPage: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Setlists", color = InstrumentColors.Text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onPage != null) OutlinedButton(onClick = onPage) { Text("Tuner") }
            OutlinedButton(onClick = onComposer) { Text("New setlist") }
        }
        if (state.setlists.isEmpty()) {
            Text("No setlists yet. Save a song from the tuner or make a new setlist.", color = InstrumentColors.Secondary)
        }
        state.setlists.forEach { setlist ->
            Column(
                Modifier.fillMaxWidth().background(InstrumentColors.Panel, RoundedCornerShape(12.dp)).padding(13.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(setlist.name, Modifier.weight(1f), color = InstrumentColors.Brass, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    if (setlist.songs.isNotEmpty()) {
                        Button(onClick = {
                            viewModel.beginStage(setlist.id)
                            onPage?.invoke()
                        }) { Text("Start stage") }
                    }
                }
                setlist.songs.forEach { song ->
                    val tuningName = state.tunings.firstOrNull { it.id == song.tuningId }?.name ?: Tuning.common.first().name
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            viewModel.applySong(song)
                            onPage?.invoke()
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(song.name, color = InstrumentColors.Text, fontWeight = FontWeight.Medium)
                            if (song.note.isNotEmpty()) Text(song.note, color = InstrumentColors.Secondary, fontSize = 12.sp)
                            Text("$tuningName · capo ${song.capo}", color = InstrumentColors.Secondary, fontSize = 12.sp)
                        }
                        IconButton(onClick = { viewModel.deleteSong(setlist.id, song.id) }) {
                            Icon(Icons.Default.Delete, "Delete ${song.name}", tint = InstrumentColors.Error)
                        }
                    }
                }
            }
        }
    }
}
