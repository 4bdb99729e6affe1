/*
 * Wraps content in a Material 3 dark theme whose roles come from the shared instrument palette.
 */
package com.quareto.gigtuner

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the defaults of darkColorScheme.
 */
private val colors = darkColorScheme(
    primary = InstrumentColors.Brass,
    onPrimary = InstrumentColors.Background,
    secondary = InstrumentColors.Good,
    background = InstrumentColors.Background,
    onBackground = InstrumentColors.Text,
    surface = InstrumentColors.Panel,
    onSurface = InstrumentColors.Text
)

@Composable
fun GigTunerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
