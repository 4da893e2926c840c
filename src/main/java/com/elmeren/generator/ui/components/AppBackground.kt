package com.elmeren.generator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import com.elmeren.generator.ui.theme.BackgroundBottom
import com.elmeren.generator.ui.theme.BackgroundTop
import com.elmeren.generator.ui.theme.LoginPrimary
import com.elmeren.generator.ui.theme.PrimaryBlueDark

/**
 * Dark blue header of the form pages and of the status bar above them. Horizontal, so the status bar
 * strip and the page header below it meet without a seam.
 */
val recordFormHeaderBrush = Brush.horizontalGradient(listOf(PrimaryBlueDark, LoginPrimary))

/** The app's light backdrop, pale blue fading to grey; the screens above it are transparent. */
@Composable
fun AppBackground(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BackgroundTop, BackgroundBottom)))
    ) {
        content()
    }
}
