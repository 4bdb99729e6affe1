package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

/**
 * Function that opens the tuning picker dialog.
 *
 * @property showTuningState State controlling tuning picker visibility.
 */
internal class ShowTuningOnClick(
    private val showTuningState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Shows the tuning picker dialog.
     */
    override fun invoke() {
        // This only ever sets true. Nothing in this class hides the dialog again.
        showTuningState.value = true
    }
}
