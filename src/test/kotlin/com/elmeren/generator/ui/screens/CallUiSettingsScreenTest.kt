/*
 * Checks the call UI settings screen's previews and the save action. The test walks through every
 * style by tapping the current style's label and then the next style's label. After each choice it
 * reads the background image of every SimulatedCallSurface, found by walking the activity's view
 * tree with surfaces. Saving at the end must persist the last style chosen.
 */
package com.elmeren.generator.ui.screens

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elmeren.generator.R
import com.elmeren.generator.data.CallUiStyle
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.overlay.SimulatedCallSurface
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallUiSettingsScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    private val activity get() = rule.activity

    @get:Rule
    val rules: RuleChain = hosted(rule)

    /** The image each preview draws behind the call: its resource, -1 for a file, 0 for none. */
    private fun previewBackgrounds() = surfaces(activity.window.decorView).map { surface ->
        (surface.getChildAt(0) as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId } ?: 0
    }

    @Test
    fun previewRendersEachStyleAndSaveKeepsTheChoice() {
        // Huawei draws a saved wallpaper; the device one is out of Robolectric's reach.
        File(activity.noBackupFilesDir, "simulated_call_wallpaper.jpg").writeBytes(ByteArray(16))
        rule.setContent { CallUiSettingsScreen(onBack = {}) }
        // mapOf keeps insertion order, so the styles are chosen in this order and the last entry
        // is the one the save must keep.
        val expected = mapOf(
            CallUiStyle.HUAWEI to -1, CallUiStyle.OPPO to R.drawable.simulated_call_bg_oppo,
            CallUiStyle.VIVO to R.drawable.simulated_call_bg_vivo, CallUiStyle.XIAOMI to R.drawable.simulated_call_bg_xiaomi,
            CallUiStyle.WECHAT to R.drawable.simulated_call_bg_wechat, CallUiStyle.SAMSUNG to 0,
        )
        var current = SettingsStore.getCallUiStyle(activity)
        for ((style, background) in expected) {
            // current holds the label now on screen, so this tap finds the control that opens the
            // choice.
            rule.onNodeWithText(current.label).performClick()
            rule.onNodeWithText(style.label).performClick()
            rule.waitForIdle()
            // Exactly two previews are expected, both drawing the same background; the style's
            // label is the failure message.
            assertEquals(style.label, listOf(background, background), previewBackgrounds())
            current = style
        }
        rule.onNodeWithContentDescription("保存并退出").performClick()
        assertEquals(CallUiStyle.SAMSUNG, SettingsStore.getCallUiStyle(activity))
    }
}

/** The simulated call screens drawn in this view tree. */
internal fun surfaces(view: View): List<SimulatedCallSurface> = when (view) {
    is SimulatedCallSurface -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { surfaces(view.getChildAt(it)) }
    else -> emptyList()
}
