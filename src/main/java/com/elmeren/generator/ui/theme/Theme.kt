/*
 * Wraps content in MaterialTheme with one light colour scheme built from the Color.kt tokens. No
 * other scheme is chosen, so the colours stay the same in dark mode.
 */
package com.elmeren.generator.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val AppColors = lightColorScheme(
    primary = PrimaryBlue,
    secondary = PrimaryBlueDark,
    background = BackgroundBottom,
    onBackground = TextPrimary,
    surface = BackgroundBottom,
    onSurface = TextPrimary,
    outline = BorderGray,
)

@Composable
fun CallRecordGeneratorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColors, content = content)
}
