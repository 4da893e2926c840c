package com.elmeren.generator.ui.screens

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elmeren.generator.data.CallAudioCatalog
import com.elmeren.generator.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAudioScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    private val activity get() = rule.activity

    // The compose rule's host activity is not in the app's manifest: register it first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun pickingABuiltInVoiceSavesItsReference() {
        rule.setContent { CallAudioScreen(onBack = {}) }
        val voice = CallAudioCatalog.builtInEntries[2]
        rule.onNodeWithText(voice.title).performClick()
        assertEquals(voice.id, SettingsStore.getSelectedCallAudioRef(activity))
        rule.onAllNodesWithContentDescription("已选").assertCountEquals(1)
    }
}
