/*
 * Checks where CallLogHelper.insertCallRecord puts an attached recording on each maker's phone.
 * ShadowBuild sets the maker, picked registers a file with Robolectric's media shadows, and
 * generate writes the call and waits for the toast the import posts. Supported makers get the file
 * under their recorder folder and naming, and vivo also gets record_path and record_duration on
 * the call row. MP4 audio is extracted and HONOR re-encodes MP3. Refused storage access or a
 * trackless file ends in a message with no file left behind, and an unsupported maker gets
 * neither.
 */
package com.elmeren.generator.data

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallRecordingImportTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val storage get() = Environment.getExternalStorageDirectory()
    /**
     * Captured at construction and put back after each test, because TimeZone.setDefault changes
     * the zone for the whole JVM and the expected names hold the call's local time.
     */
    private val zone = TimeZone.getDefault()
    private val written = "录音文件已写入，请在系统通话详情查看"

    @Before
    fun installPhone() {
        phone.PhoneStores.install()
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALL_LOG)
        // 1_700_000_000_000 is 2023-11-15 06:13:20 here.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** A picked file; the phone's media stack knows its duration and, given a format, its audio track. */
    private fun picked(name: String, track: String? = null): Uri {
        // 100 bytes of 7: a written file 100 bytes long was copied unchanged.
        val uri = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(ByteArray(100) { 7 }) })
        val source = DataSource.toDataSource(context, uri)
        // Milliseconds, 95000 for the call's 95 seconds; vivo's call row gets this value as
        // record_duration.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "95000")
        // With no format given the extractor finds no track. With one it holds 4000 bytes of
        // samples, the length an extracted or re-encoded result has.
        track?.let { ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(it, 44100, 1), ByteArray(4000) { 9 }) }
        return uri
    }

    /** Generates a call with the recording on the given maker's phone; returns the app's toast. */
    private fun generate(maker: String, recording: Uri, name: String): String? {
        ShadowBuild.setManufacturer(maker)
        // Cleared so a toast from an earlier generate call is not taken for this one's.
        ShadowToast.reset()
        assertEquals(CallLogHelper.WriteResult.WRITTEN, CallLogHelper.insertCallRecord(
            context, "13800138000", "张三", isIncoming = true, isAnswered = true, callTimeMillis = 1_700_000_000_000,
            durationSeconds = 95, simSlotIndex = 0, recordingUri = recording, recordingName = name,
        ))
        // The tool works on its own thread and ends with a toast posted to the main thread.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it.toString() }
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Every file under external storage, relative to it, so a failure can be shown to leave
     * nothing behind.
     */
    private fun recordings() = storage.walk().filter { it.isFile }.map { it.relativeTo(storage).path }.toList()

    @Test
    fun eachSupportedMakerFindsTheRecordingInItsRecorderFolderUnderItsName() {
        val m4a = picked("通话.m4a")
        for ((maker, path) in listOf(
            "Xiaomi" to "MIUI/sound_recorder/call_rec/张三(13800138000)_20231115061320.m4a",
            "HUAWEI" to "Sounds/CallRecord/138 0013 8000_20231115061320.m4a",
            "HONOR" to "Sounds/CallRecord/张三@13800138000_20231115061320.m4a",
        )) {
            assertEquals(written, generate(maker, m4a, "通话.m4a"))
            assertEquals(100L, File(storage, path).length())
        }

        // vivo's dialer finds the file through the call's row.
        assertEquals("录音已关联到通话记录", generate("vivo", m4a, "通话.m4a"))
        val file = File(storage, "Recordings/Record/Call/张三 2023-11-15 06-13-20.m4a")
        assertEquals(100L, file.length())
        // Only vivo's import fills record_path, so the one matching row holds the file's absolute
        // path and the metadata duration.
        context.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf("record_path", "record_duration"), "record_path IS NOT NULL", null, null)!!.use {
            it.moveToFirst()
            assertEquals(listOf(file.absolutePath, "95000"), listOf(it.getString(0), it.getString(1)))
        }
    }

    @Test
    fun anMp4GivesItsAudioTrackAndHonorReencodesMp3() {
        // The picked .mp4 is 100 bytes, but the written .m4a is 4000, the size of its audio
        // track's samples.
        assertEquals(written, generate("Xiaomi", picked("视频.mp4", MediaFormat.MIMETYPE_AUDIO_AAC), "视频.mp4"))
        assertEquals(4000L, File(storage, "MIUI/sound_recorder/call_rec/张三(13800138000)_20231115061320.m4a").length())
        // Robolectric's codecs pass the samples through unchanged.
        assertEquals(written, generate("HONOR", picked("通话.mp3", MediaFormat.MIMETYPE_AUDIO_MPEG), "通话.mp3"))
        assertEquals(4000L, File(storage, "Sounds/CallRecord/张三@13800138000_20231115061320.m4a").length())
    }

    @Test
    fun aFailedImportEndsInTheAppsMessageAndLeavesNoFile() {
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        val allFiles = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        // With all-files access ignored the file cannot be written, and the toast sends the user
        // to the permission page, while generate still sees the call WRITTEN.
        appOps.setMode(allFiles, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("通话记录已生成，录音导入失败：请先在“插入通话录音文件”页面开启文件访问权限",
            generate("Xiaomi", picked("通话.m4a"), "通话.m4a"))

        // vivo needs .m4a, but the phone finds no audio track in this MP3 to re-encode.
        appOps.setMode(allFiles, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals("通话记录已生成，录音导入失败：音频文件中没有可用音轨", generate("vivo", picked("通话.mp3"), "通话.mp3"))
        // Neither failed import leaves a file in storage.
        assertEquals(emptyList<String>(), recordings())
    }

    @Test
    fun anUnsupportedMakerGetsTheCallWithoutARecordingOrMessage() {
        // Null means the polling gave up with no toast shown.
        assertNull(generate("Google", picked("通话.m4a"), "通话.m4a"))
        assertEquals(emptyList<String>(), recordings())
    }
}
