/*
 * Each call returns a state that starts null; openGallery stores true for video and false for
 * images.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingGalleryVideoState : () -> MutableState<Boolean?> {
    override fun invoke(): MutableState<Boolean?> = mutableStateOf<Boolean?>(null)
}
