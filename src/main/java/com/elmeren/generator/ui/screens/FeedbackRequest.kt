package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID

/**
 * Once a submission was attempted, any change to the form makes it another request: it gets a new
 * id, so the service does not take it for a retry of the one before.
 */
internal fun updateRequest(didAttemptSubmission: MutableState<Boolean>, requestId: MutableState<String>) {
    if (!didAttemptSubmission.value) return
    didAttemptSubmission.value = false
    requestId.value = UUID.randomUUID().toString()
}

/** Gives back the lasting read grant taken when the media was picked; one never granted is ignored. */
internal fun release(resolver: ContentResolver, uri: Uri) {
    runCatching { resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
}
