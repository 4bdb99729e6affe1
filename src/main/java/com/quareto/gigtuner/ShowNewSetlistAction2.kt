/*
 * Function object that, when invoked, calls setShowNewSetlist with its captured Boolean state and
 * true.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class ShowNewSetlistAction2(
    private val showNewSetlist: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowNewSetlist(showNewSetlist, true)
    }
}
