/*
 * Produces the content for one string row of the custom tuning dialog, keyed by the row index the
 * lazy list passes in. Each row reads the shared note list from midiNotesState and shows the note
 * set for that string. It also keeps its own expanded flag, remembered per index, which the row's
 * click handler and the menu's dismiss handler both receive. The menu content gets the same note
 * state, index and flag, so a choice made there can change the list that every row and the caller
 * read.
 */
package com.quareto.gigtuner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

/**
 * Returns a lambda instead of being a composable itself, so the result can be passed straight to
 * LazyListScope.items as itemContent; index must be valid for both positionLabels and the note
 * list, or indexing throws.
 */
@Suppress("FunctionName")
internal fun CustomTuningDialogItemLambda(
    positionLabels: List<String>,
    midiNotesState: MutableState<List<Int>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val expanded = remember(index) { mutableStateOf(false) }
    val midiNotes = midiNotesState.value
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(InstrumentColors.Panel, RoundedCornerShape(12.dp))
                .clickable(
                    onClick = remember(expanded) { ExpandOnClick(expanded) },
                )
                .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(
                positionLabels[index],
                color = InstrumentColors.Secondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // Numbers strings in reverse, so index 0 shows String 6 and index 5 shows String 1.
            Text(
                "String ${6 - index}",
                color = InstrumentColors.Text,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.weight(1f))
        // The note list is read from midiNotesState.value at the top of the item, so a changed
        // note recomposes this row with the new name.
        Text(
            StringTarget.fromMidi(midiNotes[index], index).scientificName,
            color = InstrumentColors.Brass,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        Icon(Icons.Default.UnfoldMore, null, tint = InstrumentColors.Brass)
        // The menu is capped at 360dp so a long note list scrolls inside it, and
        // remember(expanded) keeps one dismiss handler per flag across recompositions.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = remember(expanded) { DismissMenuOnClick(expanded) },
            modifier = Modifier.heightIn(max = 360.dp).background(InstrumentColors.PanelRaised),
            content = { MidiNoteMenuContent(midiNotesState, index, expanded).run { invoke() } },
        )
    }
}
