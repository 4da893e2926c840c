/*
 * Fixed ARGB colour tokens: the theme maps some of them into Material roles, and the screens use
 * them directly.
 */
package com.elmeren.generator.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryBlue = Color(0xFF2F6FED)
val PrimaryBlueDark = Color(0xFF1E3A5F)
val LoginPrimary = Color(0xFF2A4368)
val TextPrimary = Color(0xFF17314D)
val TextSecondary = Color(0xFF66758A)
val BorderGray = Color(0xFFD9E3EB)
val BackgroundBottom = Color(0xFFF4F5F7)
val ToggleOnGreen = Color(0xFF19695A)
val BackgroundTop = Color(0xFFE7F1FF)
