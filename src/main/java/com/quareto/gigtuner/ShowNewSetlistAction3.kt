/*
 * Callback wrapping a Boolean state; invoking it hands that state and true to setShowNewSetlist.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class ShowNewSetlistAction3(
    private val showNewSetlist: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowNewSetlist(showNewSetlist, true)
    }
}
