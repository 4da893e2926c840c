/*
 * Composable button label whose text follows the preparing and playing states.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PlaybackButtonLabel(
    private val isPreparing: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) {

    @Composable
    fun RowScope.Label() {
        Text(
            when {
                isPreparing.value -> "加载中"
                isPlaying.value -> "暂停"
                else -> "试听"
            },
        )
    }
}
