/*
 * Composes CallAudioScreen in a ComponentActivity on a tall h2000dp screen, through the rule chain
 * from hosted. Picking a built-in voice must store its id through SettingsStore and mark exactly
 * one entry as selected. Previewing a saved recording that cannot be played must end with its
 * MediaPlayer released.
 */
package com.elmeren.generator.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elmeren.generator.data.CallAudioCatalog
import com.elmeren.generator.data.SettingsStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CallAudioScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    private val activity get() = rule.activity

    @get:Rule
    val rules: RuleChain = hosted(rule)

    @Test
    fun pickingABuiltInVoiceSavesItsReference() {
        rule.setContent { CallAudioScreen(onBack = {}) }
        // The third built-in entry, so the catalog must hold at least three.
        val voice = CallAudioCatalog.builtInEntries[2]
        rule.onNodeWithText(voice.title).performClick()
        assertEquals(voice.id, SettingsStore.getSelectedCallAudioRef(activity))
        // Exactly one entry carries the selected marker after the click.
        rule.onAllNodesWithContentDescription("已选").assertCountEquals(1)
    }

    @Test
    fun aSavedRecordingThatCannotBePlayedReleasesItsPlayer() {
        // Ten zero bytes under an .m4a name: a file that cannot be played.
        File(CallAudioCatalog.recordingsDir(activity), "录音_坏.m4a").writeBytes(ByteArray(10))
        val players = mutableListOf<ShadowMediaPlayer>()
        // The listener records every MediaPlayer that the screen creates.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        rule.setContent { CallAudioScreen(onBack = {}) }
        // Takes the last preview button, which the test expects to belong to the saved recording.
        rule.onAllNodesWithContentDescription("试听").onLast().performClick()
        // Exactly one player was created, and it ended in END, the state that MediaPlayer.release
        // leaves.
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })
    }
}
