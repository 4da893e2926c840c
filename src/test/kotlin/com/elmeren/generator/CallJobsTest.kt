/*
 * Robolectric tests of the call tabs. Each launches MainActivity through AppDriver with call-log
 * permissions granted and adding to contacts off, then fills the call form by tapping its chips.
 * Each then checks the result in the CallLog provider, the overlay windows, the file system or the
 * latest toast. The simulated-call test builds the overlay service by hand from the intent the app
 * started and moves the main looper's clock to the call time. The recording and wallpaper tests
 * answer the app's document and image pickers with a file URI through the activity's shadow.
 */
package com.elmeren.generator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.CallLog
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.elmeren.generator.data.CallHistoryRepository
import com.elmeren.generator.data.CallLogHelper
import com.elmeren.generator.data.CallUiStyle
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.overlay.SimulatedCallOverlayService
import com.elmeren.generator.overlay.SimulatedCallSurface
import com.elmeren.generator.overlay.SimulatedCallWallpaper
import com.elmeren.generator.ui.screens.surfaces
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

/** The call tabs' jobs, driven from MainActivity: generate calls, their simulated screen and recording, the history. */
// A tall screen, so that the whole call form and every history card are composed.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose
    private val app = phone.app

    @Before
    fun grantCallLog() {
        // Granted before launch, so the form can write the call log and the history can read it
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
        // Adding to contacts is off, so generating a call writes only the call log.
        SettingsStore.setAddToContactsEnabled(app, false)
    }

    /** Taps the index-th chip or button with this label on the form. */
    private fun choose(label: String, index: Int = 0) {
        phone.waitFor(label)
        // AppDriver.tap takes the last match, but here the index picks among equal labels, such as
        // the several 开启 and 关闭 chips in form order.
        compose.onAllNodes(hasText(label) and hasClickAction())[index].performClick()
    }

    /**
     * Waits for 立即生成 as a sign that the form is composed, then types into the field labelled 电话号码.
     */
    private fun typeNumber(number: String) = phone.waitFor("立即生成").also {
        compose.onNode(hasSetTextAction() and hasText("电话号码")).performTextInput(number)
    }

    /** The call-log stand-in's rows, each read from these columns. */
    private fun <T> callLogRows(vararg columns: String, read: Cursor.() -> T) =
        app.contentResolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, null)!!
            .use { generateSequence { if (it.moveToNext()) it.read() else null }.toList() }

    /** The call-log stand-in's rows: number, type, duration. */
    private fun callLog() =
        callLogRows(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION) { Triple(getString(0), getInt(1), getLong(2)) }

    @Test
    fun aTypedNumberGivesAnOutgoingAnsweredCallOfTheChosenDurationAtTheChosenTime() {
        phone.launchSignedIn().use {
            typeNumber("13800138000")
            choose("呼出")
            choose("1-10分钟")
            val picked = phone.pickTimeAYearBack()
            choose("立即生成")
            phone.waitFor("已写入 1/1 条通话记录")
            val (number, type, seconds) = callLog().single()
            assertEquals("13800138000" to CallLog.Calls.OUTGOING_TYPE, number to type)
            // The accepted range runs from 60 s, one minute, to 659 s, ten minutes and 59 seconds.
            assertTrue(seconds in 60L..659L)
            assertTrue(callLogRows(CallLog.Calls.DATE) { getLong(0) }.single() in picked)
        }
    }

    @Test
    fun numbersDrawnForACityPickedInRandomContactsAreLoggedWithThatCitysRegion() {
        phone.launchSignedIn().use {
            choose("批量导入")
            compose.onNode(hasText("点击导入", substring = true)).performClick()
            phone.tap("随机生成号码")
            phone.waitFor("固定归属地")
            compose.onAllNodes(isToggleable())[0].performClick() // 固定归属地 opens the city picker
            phone.waitFor("保存")
            compose.onNode(hasSetTextAction()).performTextInput("杭州")
            phone.tap("杭州市")
            phone.tap("保存")
            phone.tap("生成联系人")
            phone.tap("导入联系人")
            choose("立即生成")
            phone.waitFor("已写入 10/10 条通话记录")
            // All ten rows carry 浙江杭州 移动, so the fixed city held for every drawn number.
            assertEquals(List(10) { "浙江杭州 移动" }, callLogRows(CallLog.Calls.GEOCODED_LOCATION) { getString(0) })
        }
    }

    @Test
    fun aFutureCallShowsItsSimulatedScreenInTheChosenStyleAtItsTimeAndEndsOnHangUp() {
        ShadowSettings.setCanDrawOverlays(true)
        SettingsStore.setCallUiStyle(app, CallUiStyle.OPPO)
        phone.launchSignedIn().use {
            typeNumber("13800138000")
            choose("开启", 1) // 模拟来电界面
            choose("关闭", 2) // 响铃
            choose("关闭", 3) // 振动
            choose("10秒后")
            choose("立即生成")
            // The form waits for the call from here on: only the looper runs, not compose's idling.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(SimulatedCallOverlayService.hasActiveSimulation())
            assertEquals(1, callLog().size)

            // Pulls started services until the overlay service's intent turns up. It then builds
            // the service from that intent and runs onCreate and onStartCommand by hand.
            val request = generateSequence { shadowOf(app).nextStartedService }
                .first { it.component?.className == SimulatedCallOverlayService::class.java.name }
            val service = Robolectric.buildService(SimulatedCallOverlayService::class.java, request).create().startCommand(0, 1).get()
            val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
            // Overlay windows are told apart from the app's other windows by their type,
            // TYPE_APPLICATION_OVERLAY.
            val overlays = {
                windowManager.views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            }
            // The call was set to 10秒后. Five seconds in there is no overlay, and eleven seconds in
            // there is exactly one, so the screen appears at its time and not before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(overlays().isEmpty())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            val window = overlays().single() as ViewGroup
            // The window's first child is the SimulatedCallSurface, whose first child is the
            // background ImageView. Its drawable must come from the OPPO background resource, set
            // by the style chosen before launch.
            val background = (window.getChildAt(0) as SimulatedCallSurface).getChildAt(0) as ImageView
            assertEquals(R.drawable.simulated_call_bg_oppo, shadowOf(background.drawable).createdFromResId)

            // The reject button is found by its content description 拒接. Clicking it must remove
            // the overlay, end the simulation and have the service stop itself.
            ArrayList<View>().also { window.findViewsWithText(it, "拒接", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
            assertTrue(overlays().isEmpty())
            assertFalse(SimulatedCallOverlayService.hasActiveSimulation())
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun aPickedRecordingLandsInTheMakersRecorderFolderWithTheGeneratedCall() {
        // The maker decides the folder: with Xiaomi the copy is expected under
        // MIUI/sound_recorder/call_rec.
        ShadowBuild.setManufacturer("Xiaomi")
        // A 100-byte file, so a copy of 100 bytes shows it was copied whole.
        val file = File(app.cacheDir, "通话.m4a").apply { writeBytes(ByteArray(100) { 7 }) }
        val recording = Uri.fromFile(file)
        // The app can then find a 95 000 ms duration and the display name 通话.m4a for the picked
        // URI without real media.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, recording), MediaMetadataRetriever.METADATA_KEY_DURATION, "95000")
        shadowOf(app.contentResolver).setCursor(recording, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf("通话.m4a")))
        })
        phone.launchSignedIn().use { scenario ->
            choose("通话录音")
            choose("从文件选择录音")
            choose("继续")
            // Answers the document picker the app started with the file's URI, as a user choosing
            // that file would.
            scenario.onActivity {
                val launch = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, launch.intent.action)
                shadowOf(it).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(recording))
            }
            phone.waitFor("通话.m4a")
            // ‹ goes back to the form, whose recording row then shows the file name.
            choose("‹")
            phone.waitFor("通话.m4a  >")
            typeNumber("13800138000")
            choose("立即生成")
            // The maker's tool copies on its own thread and ends with a toast.
            var tries = 0
            // Polls up to 3000 times, 10 ms apart, about 30 seconds in all. Each round runs the
            // main looper so that a toast posted from the copy thread gets shown.
            while (ShadowToast.getTextOfLatestToast()?.toString().orEmpty().contains("录音").not() && tries++ < 3000) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertEquals("录音文件已写入，请在系统通话详情查看", ShadowToast.getTextOfLatestToast().toString())
            val folder = File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec")
            val copied = folder.listFiles()!!.single()
            // Either naming is accepted: the number followed by an underscore, or the number in
            // brackets.
            assertTrue(copied.name, copied.name.startsWith("13800138000_") || copied.name.contains("(13800138000)"))
            assertEquals(100L, copied.length())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked image is decoded and drawn for real
    fun theCallScreenSettingsFollowThePhoneBrandAndPreviewBothStages() {
        phone.launchSignedIn().use { scenario ->
            choose("开启", 1) // 模拟来电界面
            phone.tap("来电界面")
            listOf("当前使用华为通话界面", "上传锁屏壁纸", "来电页预览", "通话中预览").forEach { phone.waitFor(it) }
            // Both preview stages, the ringing one and the in-call one, are drawn as surfaces in
            // the window.
            scenario.onActivity { assertEquals(2, surfaces(it.window.decorView).size) }

            // A plain 300×600 PNG is written with ImageIO. Both previews must show a bitmap of
            // exactly that size.
            val picture = File(app.cacheDir, "锁屏.png").also { ImageIO.write(BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
            phone.tap("上传锁屏壁纸")
            scenario.onActivity {
                val launch = shadowOf(it).nextStartedActivityForResult
                assertEquals(MediaStore.ACTION_PICK_IMAGES, launch.intent.action)
                shadowOf(it).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            // Waits until the wallpaper selection is stored, then for Compose to settle, before
            // reading the previews.
            compose.waitUntil(30_000) { SimulatedCallWallpaper.hasSelection(app) }
            compose.waitForIdle()
            scenario.onActivity {
                val shown = surfaces(it.window.decorView).map { surface -> ((surface.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap }
                assertEquals(List(2) { 300 to 600 }, shown.map { bitmap -> bitmap.width to bitmap.height })
            }
        }
    }

    @Test
    fun historyListsCallsByNumberShowsTheDetailAndHidesOrDeletesANumbersCalls() {
        val now = System.currentTimeMillis()
        // The first two calls come from one number, written with and without +86, and show as one
        // 来电 card with 2 calls. The third call, from 李四, shows as 去电.
        CallLogHelper.insertCallRecord(app, "13800138000", "张三", true, true, now - 3_600_000, 95, 0)
        CallLogHelper.insertCallRecord(app, "+8613800138000", "张三", true, false, now - 7_200_000, 95, 0)
        CallLogHelper.insertCallRecord(app, "13900139000", "李四", false, true, now - 10_800_000, 95, 0)
        phone.launchSignedIn().use {
            phone.tap("通话备份")
            phone.waitFor("去电 · 共 1 次")
            phone.tap("来电 · 共 2 次")
            phone.waitFor("2 条")
            phone.waitFor("未接来电")
            phone.tap("删除该号码的通话记录")
            // Hiding keeps all three rows in the call log but drops 张三 from the repository's
            // visible list.
            phone.tap("仅在 App 内隐藏")
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("来电 · 共 2 次")).fetchSemanticsNodes().isEmpty() }
            val repository = CallHistoryRepository(app)
            assertEquals(listOf("李四"), repository.visible(repository.read()).map { it.name })
            assertEquals(3, callLog().size)

            phone.tap("去电 · 共 1 次")
            phone.tap("删除该号码的通话记录")
            // Deleting from the system removes 李四's row from the call log itself, leaving two
            // rows.
            phone.tap("从系统删除")
            compose.waitUntil(30_000) { callLog().size == 2 }
            assertTrue(callLog().none { it.first == "13900139000" })
        }
    }
}
