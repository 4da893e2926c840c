/*
 * One feedback reply: text, media URIs and an attachment expiry flag.
 */
package com.elmeren.generator.data

import android.net.Uri

data class FeedbackReply(
    val id: String,
    val text: String,
    val images: List<Uri>,
    val video: Uri?,
    val attachmentsExpired: Boolean
)
