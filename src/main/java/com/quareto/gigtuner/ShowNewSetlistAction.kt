/*
 * Callback holding a Boolean state; each invoke passes that state and true to setShowNewSetlist.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class ShowNewSetlistAction(private val showNewSetlist: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowNewSetlist(showNewSetlist, true)
    }
}
