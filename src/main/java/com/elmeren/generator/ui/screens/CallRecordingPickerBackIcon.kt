/*
 * Draws the Material ArrowBack icon with a fixed content description, which accessibility services
 * announce for the icon.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun callRecordingPickerBackIcon() =
    Icon(Icons.Default.ArrowBack, contentDescription = "\u8FD4\u56DE")
