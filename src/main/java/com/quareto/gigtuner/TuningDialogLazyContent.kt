/*
 * Builds the tuning picker by adding lazy-column items in a fixed order. First comes a Tunings
 * header and preset (non-custom) rows, then a Modes header with chromatic and chord choices. Next
 * is an optional Custom tunings section, and last a row for starting a new custom tuning. Every
 * row shares the same state, view model and dismiss callback, and only the final row receives the
 * editing flag.
 */
package com.quareto.gigtuner

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class TuningDialogLazyContent(private val state: TunerUiState, private val viewModel: TunerViewModel, private val dismiss: () -> Unit, private val editingCustom: MutableState<Boolean>) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    lazyColumn.item { TuningDialogHeader("Tunings") }
    val presets = state.tunings.filterNot(Tuning::isCustom)
    lazyColumn.items(count = presets.size, contentType = { null }, itemContent = presetTuningRow(presets, state, viewModel, dismiss))
    lazyColumn.item { TuningDialogHeader("Modes") }
    lazyColumn.item(content = chromaticModeChoice(state, viewModel, dismiss))
    lazyColumn.item(content = chordModeChoice(state, viewModel, dismiss))
    // Custom tunings get their own section, shown only when there is at least one
    if (state.tunings.any(Tuning::isCustom)) {
      lazyColumn.item { TuningDialogHeader("Custom tunings") }
      val customTunings = state.tunings.filter(Tuning::isCustom)
      lazyColumn.items(count = customTunings.size, contentType = { null }) { index ->
          val custom = customTunings[index]
          // The subtitle joins each string's scientific name with two spaces. The row counts as
          // selected only in guided mode with a matching id, so in any other mode no custom row is
          // highlighted.
          DialogChoice(custom.name, custom.strings.joinToString(separator = "  ", transform = ModeSubtitleTransform), selected = state.configuration.mode == TunerMode.GUIDED && state.configuration.tuning.id == custom.id, onClick = tuningSelectAction(viewModel, custom, dismiss))
        }
    }
    // Added unconditionally, so it stays last even when no custom tunings exist.
    lazyColumn.item(content = newCustomTuningRow(editingCustom))
  }
}
