package com.quareto.gigtuner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The wide layout's side rail: page switching, the tuning picker, saving and the settings.
 */
@Composable
fun ControlRail(
    uiState: TunerUiState,
    page: Page,
    onPage: (Page) -> Unit,
    onTuning: () -> Unit,
    onSaveSong: () -> Unit,
    onSetlistComposer: () -> Unit,
    viewModel: TunerViewModel,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.background(InstrumentColors.Panel).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("GigTuner", color = InstrumentColors.Brass, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Page.entries.forEach { entry ->
            val label = if (entry == Page.TUNER) "Tuner" else "Setlists"
            val rowModifier = Modifier.fillMaxWidth()
            if (entry == page) {
                Button(onClick = { onPage(entry) }, rowModifier) { Text(label) }
            } else {
                OutlinedButton(onClick = { onPage(entry) }, rowModifier) { Text(label) }
            }
        }
        Text("TUNING", color = InstrumentColors.Secondary, fontSize = 11.sp, letterSpacing = 1.sp)
        OutlinedButton(onClick = onTuning, Modifier.fillMaxWidth()) { Text(uiState.configuration.displayName) }
        OutlinedButton(onClick = onSaveSong, Modifier.fillMaxWidth()) { Text("Save song") }
        OutlinedButton(onClick = onSetlistComposer, Modifier.fillMaxWidth()) { Text("New setlist") }
        TunerSettings(uiState.configuration, viewModel)
    }
}
