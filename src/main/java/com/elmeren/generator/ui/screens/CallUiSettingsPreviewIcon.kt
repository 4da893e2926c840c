/*
 * Draws the Material Visibility icon with a fixed content description, tinted with the theme's
 * primaryBlueDark color in place of the default content color.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.elmeren.generator.ui.theme.primaryBlueDark

@Composable
private fun callUiSettingsPreviewIcon() =
    Icon(Icons.Default.Visibility, contentDescription = "\u5168\u5C4F\u9884\u89C8", tint = primaryBlueDark)
