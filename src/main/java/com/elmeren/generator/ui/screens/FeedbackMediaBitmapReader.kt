package com.elmeren.generator.ui.screens

import android.content.Context
import android.graphics.Bitmap

internal fun readFeedbackMediaBitmap(context: Context, media: FeedbackMedia): Result<Bitmap> {
    // Any exception thrown while reading becomes a failed Result instead of propagating.
    return runCatching { context.contentResolver.readFeedbackImage(media.uri) }
}
