/*
 * Builds the app's root screen: GigTunerApp collects the view model's state and remembers the
 * current page plus three dialog flags, then hands them to a GigTunerAppContent. That class picks
 * a layout from the available width and wires the pages' callbacks to the shared flags. Pages and
 * rail only set a flag or the page. GigTunerApp then composes the matching dialog, whose dismiss
 * callback clears that flag again.
 */
package com.quareto.gigtuner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds State objects rather than plain values, so each `.value` read inside Content subscribes
 * that composition to later changes.
 */
private class GigTunerAppContent(
    private val viewModel: TunerViewModel,
    private val showTuning: MutableState<Boolean>,
    private val showSaveSong: MutableState<Boolean>,
    private val pageState: MutableState<Page>,
    private val showNewSetlist: MutableState<Boolean>,
    private val uiState: State<TunerUiState>,
) {

    @Composable
    context(constraints: BoxWithConstraintsScope)
    fun Content() {
        // Wide screens show the control rail next to the current page
        val wide = constraints.maxWidth >= 700.dp
        // For example, at 800dp the rail takes 330dp and the hairline 1dp, and the page's
        // weight(1f) fills the remaining 469dp; below 700dp only the page is shown.
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                ControlRail(
                    uiState = uiState.value,
                    page = pageState.value,
                    onPage = remember(pageState) { SetPageLambda(pageState) },
                    onTuning = remember(showTuning) { ShowTuningOnClick(showTuning) },
                    onSaveSong = remember(showSaveSong) { { showSaveSong.value = true } },
                    onSetlistComposer = remember(showNewSetlist) { { showNewSetlist.value = true } },
                    viewModel = viewModel,
                    modifier = Modifier.width(330.dp).fillMaxHeight(),
                )
                Box(Modifier.width(1.dp).fillMaxHeight().background(InstrumentColors.Hairline))
                when (pageState.value) {
                    // The tuner's own tuning, save and setlist callbacks are no-ops here because
                    // the rail offers those actions on wide screens.
                    Page.TUNER -> TunerScreen(
                        state = uiState.value,
                        viewModel = viewModel,
                        wide = true, onTuning = {},
                        onSaveSong = {}, onSetlists = {},
                        modifier = Modifier.weight(1f),
                    )
                    // No onPage is passed in this layout; the rail's onPage is the way back to the
                    // tuner.
                    Page.SETLISTS -> SetlistLibrary(
                        state = uiState.value,
                        viewModel = viewModel, onComposer = remember(showNewSetlist) { { showNewSetlist.value = true } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // Narrow layout: with no rail, each page navigates itself, the tuner moving to
            // SETLISTS and the library back to TUNER.
            when (pageState.value) {
                Page.TUNER -> TunerScreen(
                    state = uiState.value,
                    viewModel = viewModel,
                    wide = false, onTuning = remember(showTuning) { ShowTuningOnClick(showTuning) },
                    onSaveSong = remember(showSaveSong) { { showSaveSong.value = true } },
                    onSetlists = remember(pageState) { { pageState.value = Page.SETLISTS } },
                )
                Page.SETLISTS -> SetlistLibrary(
                    state = uiState.value,
                    viewModel = viewModel,
                    onComposer = remember(showNewSetlist) { { showNewSetlist.value = true } },
                    onPage = remember(pageState) { { pageState.value = Page.TUNER } },
                )
            }
        }
    }
}

/**
 * Dismiss callbacks in GigTunerApp use these setters to clear a dialog flag after the dialog
 * closes.
 */
internal fun setShowTuning(showTuning: MutableState<Boolean>, value: Boolean) {
    showTuning.value = value
}

internal fun setShowSaveSong(showSaveSong: MutableState<Boolean>, value: Boolean) {
    showSaveSong.value = value
}

internal fun setPage(page: MutableState<Page>, value: Page) {
    page.value = value
}

internal fun setShowNewSetlist(showNewSetlist: MutableState<Boolean>, value: Boolean) {
    showNewSetlist.value = value
}

/**
 * The app's root: the current page (with the control rail on wide screens) and the dialogs that
 * the pages open.
 */
@Composable
fun GigTunerApp(viewModel: TunerViewModel) {
    val uiState = viewModel.state.collectAsState()
    // These holders are remembered without keys, so they keep their values across recompositions
    // but, being remember rather than rememberSaveable, not across a recreated composition.
    val showTuning = remember { mutableStateOf(false) }
    val showSaveSong = remember { mutableStateOf(false) }
    // The app always starts on the tuner page.
    val page = remember { mutableStateOf(Page.TUNER) }
    val showNewSetlist = remember { mutableStateOf(false) }
    // Keyed on viewModel only, so a new view model gets a new content object that still shares the
    // same page and flag holders.
    val content = remember(viewModel) {
        GigTunerAppContent(viewModel, showTuning, showSaveSong, page, showNewSetlist, uiState)
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(InstrumentColors.Background)) {
        content.Content()
    }
    // Dialogs are composed after the main box, one per true flag; if several flags are true, each
    // dialog is composed.
    if (showTuning.value) {
        TuningDialog(uiState.value, viewModel) { setShowTuning(showTuning, false) }
    }
    if (showSaveSong.value) {
        SaveSongDialog(uiState.value, viewModel) { setShowSaveSong(showSaveSong, false) }
    }
    if (showNewSetlist.value) {
        NewSetlistDialog(viewModel) { setShowNewSetlist(showNewSetlist, false) }
    }
}
