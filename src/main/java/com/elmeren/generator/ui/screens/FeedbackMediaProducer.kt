/*
 * Loads a feedback image into a produceState value on Dispatchers.IO, so read or decode failures
 * arrive as a failed Result.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Result<Bitmap>>.produceFeedbackMedia(
    context: Context,
    media: FeedbackMedia
) {
    value = withContext(Dispatchers.IO) { readFeedbackMediaBitmap(context, media) }
}
