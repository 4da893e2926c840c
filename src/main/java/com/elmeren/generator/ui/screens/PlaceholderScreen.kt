/*
 * Shows only the given title, in the secondary text color, centered in a box that fills all the
 * space the caller allows.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elmeren.generator.ui.theme.TextSecondary

@Composable
fun PlaceholderScreen(title: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = TextSecondary)
    }
}
