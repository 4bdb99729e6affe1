/*
 * Callback holding a Boolean state; each invoke passes it with true to setShowSaveSong.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class ShowSaveSongAction(private val showSaveSong: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowSaveSong(showSaveSong, true)
    }
}
