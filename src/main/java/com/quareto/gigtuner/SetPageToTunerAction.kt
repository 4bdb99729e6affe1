/*
 * Callback holding a page state; each invoke passes that state and Page.TUNER to setPage.
 */
package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

private class SetPageToTunerAction(private val page: MutableState<Page>) : () -> Unit {
    override fun invoke() {
        setPage(page, Page.TUNER)
    }
}
