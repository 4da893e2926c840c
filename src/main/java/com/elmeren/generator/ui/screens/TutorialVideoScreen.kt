/*
 * Plays a raw-resource clip in an ExoPlayer and shows it on a TextureView under a title bar with a
 * back arrow. The player lives as long as the composition keeps the same resource id. A listener
 * copies the player's playing and error events into two Compose states, playing and failed. The
 * status text and the single button read those states to choose between pause, play (restarting a
 * finished clip) and retry. The player is built and prepared in remember and released in the
 * DisposableEffect's onDispose, so a new rawResId or leaving the screen frees the old player.
 */
package com.elmeren.generator.ui.screens

import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary

/** Plays the tutorial clip [rawResId] from the app's raw resources as soon as it opens. */
@Composable
fun TutorialVideoScreen(title: String, rawResId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on rawResId, so a new id builds, prepares and starts a new player, and the effect
    // below, keyed on the player, releases the old one. The URI names the clip by package name and
    // raw resource id.
    val player = remember(rawResId) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/$rawResId")))
            playWhenReady = true
            prepare()
        }
    }
    // Both flags are keyed on the player, so a new player starts them at false again, and the text
    // reads 已暂停 until playback begins.
    var playing by remember(player) { mutableStateOf(false) }
    var failed by remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }

            override fun onPlayerError(error: PlaybackException) {
                failed = true
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // Removing the listener first stops callbacks writing the flags. Release then frees
            // the player's resources when the screen leaves or the key changes.
            player.release()
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.ArrowBack, contentDescription = "返回",
                modifier = Modifier.size(24.dp).clickable { onBack() }, tint = textPrimary,
            )
            Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        AndroidView(
            factory = { TextureView(it).also(player::setVideoTextureView) },
            modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f, matchHeightConstraintsFirst = true)
                .weight(1f).background(Color.Black),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    failed -> "视频暂时无法播放"
                    playing -> "正在播放"
                    else -> "已暂停"
                },
                Modifier.weight(1f), color = textSecondary,
            )
            TextButton(onClick = {
                when {
                    // After an error the player must be prepared again before play can resume, so
                    // retry clears failed and calls prepare before play.
                    failed -> {
                        failed = false
                        player.prepare()
                        player.play()
                    }
                    playing -> player.pause()
                    else -> {
                        // A finished clip starts again from its beginning.
                        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                        player.play()
                    }
                }
            }) { Text(if (playing) "暂停" else if (failed) "重试" else "播放") }
        }
    }
}
