package com.elmeren.generator.ui.screens

import android.net.Uri

/**
 * A media Uri plus a flag marking whether it is a video.
 */
private data class FeedbackMedia(val uri: Uri, val video: Boolean)
