/*
 * Fills the screen with the startup picture, cropped to cover it, over the startup window's blue.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import com.elmeren.generator.R

/** Launch branding: the startup picture over the startup window's blue, so the switch is seamless. */
@Composable
fun StartupScreen() {
    // Crop scales the picture to cover the whole screen and cuts off what overflows, and the blue
    // background shows wherever the picture is transparent. A null description leaves the picture
    // out of accessibility.
    Image(
        painter = painterResource(R.drawable.startup_background),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.startup_window_blue)),
        contentScale = ContentScale.Crop
    )
}
