package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

/**
 * Opens the note menu of one custom tuning row.
 */
internal class ExpandOnClick(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
