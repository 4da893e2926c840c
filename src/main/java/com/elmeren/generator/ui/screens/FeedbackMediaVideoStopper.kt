/*
 * Callback that stops playback on whatever VideoView it is given.
 */
package com.elmeren.generator.ui.screens

import android.widget.VideoView

internal object FeedbackMediaVideoStopper : (VideoView) -> Unit {
    override fun invoke(view: VideoView) {
        view.stopPlayback()
    }
}
