package com.quareto.gigtuner

import androidx.compose.runtime.MutableState

/**
 * Function that sets which page of the app is being shown.
 *
 * @property pageState State of the visible page.
 */
internal class SetPageLambda(
    private val pageState: MutableState<Page>,
) : (Page) -> Unit {
    /**
     * Sets the new page to display.
     *
     * @param page The page to show.
     */
    override fun invoke(page: Page) {
        // Readers of pageState recompose to show the new page. Nothing else is reset here.
        pageState.value = page
    }
}
