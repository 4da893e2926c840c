package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import java.net.URL

internal fun readFeedbackMediaBitmap(context: Context, media: FeedbackMedia): Result<Bitmap> {
    // Any exception thrown while reading becomes a failed Result instead of propagating.
    return runCatching { context.contentResolver.readFeedbackImage(media.uri) }
}

/** Decodes a feedback image: a picked attachment through the resolver, a reply's image from its HTTPS address. */
internal fun ContentResolver.readFeedbackImage(uri: Uri): Bitmap {
    val input = if (uri.scheme == "https") URL(uri.toString()).openStream() else openInputStream(uri)
    return input?.use(BitmapFactory::decodeStream) ?: throw IOException("Cannot read image")
}
