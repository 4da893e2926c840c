/*
 * Resets the pending gallery request to null, so no picker choice stays waiting.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPendingGalleryVideoAction(private val pendingGalleryVideo: MutableState<Boolean?>) : () -> Unit {
    override fun invoke() { pendingGalleryVideo.value = null }
}
