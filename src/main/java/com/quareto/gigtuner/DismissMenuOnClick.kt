package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

/**
 * Closes the note menu of one custom tuning row.
 */
internal class DismissMenuOnClick(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
