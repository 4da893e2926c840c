/*
 * Tests the call-recording picker's steps before it opens a document, with Robolectric recording
 * every activity launch instead of starting it. Each test renders CallRecordingPicker through
 * tapPickFromFile. It takes the recorded launches with nextLaunch and feeds results back with
 * answer, which then lets Compose settle. Setup installs the phone stores and registers a one-row
 * cursor for a single audio URI. The tests check three things: the rationale shows only before the
 * first pick, the document picker's intent, and the detour through the all-files-access settings
 * page.
 */
package com.elmeren.generator.ui.screens

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class CallRecordingPickerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = hosted(compose)

    private val audio = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7")

    @Before
    fun installPhoneWithAnAudioDocument() {
        phone.PhoneStores.install()
        // The cursor answers queries on exactly this URI with one row holding a DISPLAY_NAME.
        shadowOf(app.contentResolver).setCursor(audio, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf("通话.mp3")))
        })
    }

    /**
     * Sets this app's all-files-access app-op for its own uid and package; the tests pass
     * MODE_IGNORED to withhold it and MODE_ALLOWED to grant it.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /**
     * Each call takes the oldest recorded launch off Robolectric's queue, so it cannot be read
     * twice; it is null once none is pending.
     */
    private fun nextLaunch() = shadowOf(compose.activity).nextStartedActivityForResult

    private fun answer(launch: ShadowActivity.IntentForResult, data: Intent?) {
        // RESULT_OK is reported even when data is null; waitForIdle lets the result callback's
        // state changes recompose before the next assertion.
        shadowOf(compose.activity).receiveResult(launch.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    private fun tapPickFromFile() {
        // An empty Bundle starts the picker with nothing selected.
        compose.setContent { CallRecordingPicker(initialSelection = Bundle(), onBack = {}, onSelectionChanged = {}) }
        compose.onNodeWithText("从文件选择录音").performClick()
    }

    @Test
    fun thePickerIsExplainedOnlyBeforeTheFirstPickAndTakesAudioOrMp4() {
        tapPickFromFile()
        // The explanation appears on the first tap, and "继续" goes on to the picker launch.
        compose.onNodeWithText("读取所选录音").assertExists()
        compose.onNodeWithText("继续").performClick()
        answer(nextLaunch(), Intent().setData(audio))

        // The second tap must launch the picker straight away, with no explanation in between.
        compose.onNodeWithText("从文件选择录音").performClick()
        compose.onNodeWithText("读取所选录音").assertDoesNotExist()
        val launch = nextLaunch()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launch.intent.action)
        assertEquals(listOf("audio/*", "video/mp4"), launch.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    }

    @Test
    fun withoutAllFilesAccessTheSettingsPageComesBeforeThePicker() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        tapPickFromFile()
        compose.onNodeWithText("录音文件访问权限").assertExists()
        compose.onNodeWithText("继续").performClick()
        val settings = nextLaunch()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals("package:${app.packageName}", settings.intent.dataString)

        // Back from settings without access: nothing opens; with it, the picker opens.
        answer(settings, null)
        // Null means no picker launch was recorded after returning without access.
        assertNull(nextLaunch())
        compose.onNodeWithText("从文件选择录音").performClick()
        compose.onNodeWithText("继续").performClick()
        // Access is granted before the second settings result arrives, so the return finds it and
        // opens the picker.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        answer(nextLaunch(), null)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextLaunch().intent.action)
    }
}
