/*
 * Builds two pieces of the feedback form's media area: an outlined picker button whose icon
 * follows the video flag, and a row that pairs a preview button with an optional remove button.
 * Neither keeps any state; every action goes to the caller's lambdas.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeren.generator.ui.theme.PrimaryBlueDark

/** Opens the image or the video picker; the label tells how many are attached. */
@Composable
internal fun AttachmentButton(
    label: String,
    video: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The icon has no content description, so the button is announced by its label text alone.
        Icon(if (video) Icons.Outlined.VideoLibrary else Icons.Outlined.Image, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}

/** One attached or replied media: tapping the label previews it; onRemove, when given, drops it. */
@Composable
internal fun FeedbackMediaRow(
    label: String,
    media: FeedbackMedia,
    onOpen: () -> Unit,
    onRemove: (() -> Unit)? = null
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the preview button all the width the remove button leaves. The weighted
        // Text inside it lets a long label shrink rather than push the icon out.
        TextButton(onClick = onOpen, modifier = Modifier.weight(1f)) {
            Icon(if (media.video) Icons.Outlined.PlayCircle else Icons.Outlined.Image, contentDescription = null, tint = PrimaryBlueDark)
            Spacer(Modifier.width(8.dp))
            Text(label, Modifier.weight(1f), color = PrimaryBlueDark)
        }
        // When onRemove is null, no remove button is drawn and the preview button spans the full
        // row.
        if (onRemove != null) TextButton(onClick = onRemove) { Text("移除") }
    }
}
