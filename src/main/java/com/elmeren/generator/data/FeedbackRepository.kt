package com.elmeren.generator.data

const val FEEDBACK_DAILY_LIMIT = 2
const val FEEDBACK_IMAGE_LIMIT = 3
const val FEEDBACK_TEXT_LIMIT = 1000

// Media is only accepted from an HTTPS URL with a non-blank host.
fun isFeedbackMediaOrigin(scheme: String?, host: String?): Boolean =
    !host.isNullOrBlank() && scheme == "https"
