/*
 * Renders one feedback reply, picked by index from a list, as a white rounded card. The card shows
 * the reply text, one tappable row per image, an optional video row and an expiry notice, in that
 * order. Each row wraps its URI in a FeedbackMedia whose flag tells video from image. Tapping a
 * row writes that media into the preview state the caller passes in.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeren.generator.data.FeedbackReply
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.FeedbackItemContent(
    items: List<FeedbackReply>,
    index: Int,
    mediaPreview: MutableState<FeedbackMedia?>
) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank or whitespace-only text is skipped, so a reply with only media shows no empty
            // line.
            if (item.text.isNotBlank()) {
                Text(item.text, color = textPrimary, fontSize = 14.sp, lineHeight = 22.sp)
            }
            // This index shadows the reply index and counts images; labels start at one, so the
            // first image gets suffix 1.
            item.images.forEachIndexed { index, uri ->
                val media = FeedbackMedia(uri, false)
                FeedbackMediaRow(
                    "查看回复图片 ${index + 1}",
                    media,
                    { mediaPreview.value = media }
                )
            }
            // A null video adds no row; a video is flagged true, unlike images.
            item.video?.let { uri ->
                val media = FeedbackMedia(uri, true)
                FeedbackMediaRow(
                    "播放回复视频",
                    media,
                    { mediaPreview.value = media }
                )
            }
            // The notice is added after any media rows, which still appear.
            if (item.attachmentsExpired) Text("附件已过期", color = textSecondary, fontSize = 13.sp)
        }
    }
}
