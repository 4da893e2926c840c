/*
 * Pairs a media Uri with a flag that tells whether it is video.
 */
package com.elmeren.generator.ui.screens

import android.net.Uri

internal data class FeedbackMedia(val uri: Uri, val video: Boolean)
