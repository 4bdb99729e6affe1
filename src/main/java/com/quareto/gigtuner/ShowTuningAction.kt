/*
 * Callback holding a Boolean state; each invoke passes it with true to setShowTuning.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class ShowTuningAction(private val showTuning: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        setShowTuning(showTuning, true)
    }
}
