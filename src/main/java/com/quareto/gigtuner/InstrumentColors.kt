/*
 * Fixed ARGB palette for the dark interface; the leading byte of each literal is alpha.
 */
package com.quareto.gigtuner

import androidx.compose.ui.graphics.Color

object InstrumentColors {
    val Background = Color(0xFF090B0D)
    val Panel = Color(0xFF131619)
    val PanelRaised = Color(0xFF1A1D20)
    /**
     * Hairline and Secondary are translucent white, so they tint whatever lies beneath.
     */
    val Hairline = Color(0x29FFFFFF)
    val Text = Color(0xFFF5F7F5)
    val Secondary = Color(0x9EFFFFFF)
    val Brass = Color(0xFFDBBA75)
    val Good = Color(0xFF63D6A3)
    val Warning = Color(0xFFF0A859)
    val Error = Color(0xFFE86F61)
}
