/*
 * Function object that, when invoked, calls setShowSaveSong with its captured Boolean state and
 * true.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class ShowSaveSongAction2(
    private val showSaveSong: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowSaveSong(showSaveSong, true)
    }
}
