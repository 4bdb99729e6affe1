/*
 * Callback holding a page state; each invoke passes that state and Page.SETLISTS to setPage.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class SetPageToSetlistsAction(
    private val page: MutableState<Page>,
) : () -> Unit {

    override fun invoke() {
        setPage(page, Page.SETLISTS)
    }
}
