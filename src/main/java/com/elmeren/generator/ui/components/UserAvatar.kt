/*
 * Draws a circular placeholder avatar: a tinted disc with a person icon centred inside, both
 * scaled from one size parameter.
 */
package com.elmeren.generator.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elmeren.generator.ui.theme.LoginPrimary
import com.elmeren.generator.ui.theme.PrimaryBlue

@Composable
fun UserAvatar(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    useLoginTheme: Boolean = false
) {
    // One colour drives both the disc background, at 12% alpha, and the icon tint, so the two
    // always match.
    val primary = if (useLoginTheme) LoginPrimary else PrimaryBlue
    Surface(
        modifier = modifier.size(size),
        shape = CircleShape,
        color = primary.copy(alpha = 0.12f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The icon side is 55% of the avatar size; the default 72.dp gives 39.6.dp, leaving a
            // margin inside the circle.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = "用户头像",
                modifier = Modifier.size(size * 0.55f),
                tint = primary
            )
        }
    }
}
