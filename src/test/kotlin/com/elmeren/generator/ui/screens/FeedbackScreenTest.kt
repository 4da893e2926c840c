/*
 * Each test signs in a guest on a new device and builds a FeedbackRepository and a FeedbackInbox
 * on that account's session. FeedbackScreen is then rendered on that inbox. pick goes through an
 * attachment button's explanation and answers the gallery launch with the given URIs in ClipData.
 * send types the text, waits for the submit button to become enabled and taps it. The tests cover
 * three images sent twice with the third message refused, a video that fails to transcode, and a
 * support reply that is polled, shown and then marked read.
 */
package com.elmeren.generator.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.PickedFiles
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import com.elmeren.generator.data.FeedbackSubmissionResult
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import com.elmeren.generator.postSupportReply
import com.elmeren.generator.onMainLooper
import com.elmeren.generator.ui.FeedbackPollJob
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** The feedback page against the service stub: sending, the daily limit, replies and their unread mark. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the image compressor decodes and encodes for real
class FeedbackScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * All three are set in signIn before each test.
     */
    private lateinit var account: String
    private lateinit var repository: FeedbackRepository
    private lateinit var inbox: FeedbackInbox

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun signIn() {
        newDevice(context)
        // Sign-in suspends, so it runs blocking; the device id and the account are asserted
        // non-null.
        runBlocking { UserSessionStore.signInGuest(context, guestDeviceId(context)!!) }
        account = UserSessionStore.backendAccount(context)!!
        repository = FeedbackRepository(context, UserSessionStore.getOrCreateUserId(context))
        // The inbox needs the session that sign-in created, so it must be built after it.
        inbox = FeedbackInbox(context, account, BackendApi.session(context)!!, repository)
    }

    /**
     * Polls up to 60 s for any node showing exactly this text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Taps an attachment button, agrees to the gallery and hands back what the gallery returns. */
    private fun pick(button: String, vararg uris: Uri) {
        compose.onNodeWithText(button).performClick()
        compose.onNodeWithText("继续").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // The first URI starts the ClipData and the rest are added as items; at least one URI is
        // required, or first() throws.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // The URIs come back in clipData rather than in the intent's data, as a multi-select
        // result does.
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Types the text and sends it once the attachments are checked. */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // Matching only an enabled submit button makes the wait last until the attachments have
        // been checked.
        val submit = hasText("提交反馈") and isEnabled()
        compose.waitUntil(60_000) { compose.onAllNodes(submit).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(submit).performScrollTo().performClick()
    }

    @Test
    fun sendsTextWithThreeImagesTwiceADay() {
        compose.setContent { FeedbackScreen(inbox, onBack = {}) }
        // Two PNGs, 2400x1600 and 300x200 with alpha, and a 200x100 JPEG.
        pick(
            "图片 0/3",
            PickedFiles.add(context, "wide.png", "image/png", PickedFiles.picture(2400, 1600)),
            PickedFiles.add(context, "clear.png", "image/png", PickedFiles.picture(300, 200, alpha = true)),
            PickedFiles.add(context, "small.jpg", "image/jpeg", PickedFiles.picture(200, 100, "jpg")),
        )
        waitFor("图片 3")
        send("保存后记录没有出现")
        waitFor("反馈已提交")
        compose.onNodeWithText("知道了").performClick()
        // After a successful send the image count is back to zero of three.
        compose.onNodeWithText("图片 0/3").assertExists()

        send("第二次反馈")
        waitFor("反馈已提交")
        compose.onNodeWithText("知道了").performClick()
        send("第三次反馈")
        // The third message that day is refused with the daily limit.
        waitFor("今天已提交 2 次反馈，请明天再试")
    }

    @Test
    fun aVideoThatCannotBeTranscodedEndsInTheAppsMessage() {
        compose.setContent { FeedbackScreen(inbox, onBack = {}) }
        // 4096 bytes counting 0 to 255 over and over: not a decodable video, so transcoding must
        // fail.
        pick("视频 0/1", PickedFiles.add(context, "clip.mp4", "video/mp4", ByteArray(4096) { it.toByte() }))
        waitFor("视频 1/1")
        send("视频里能看到问题")
        waitFor("视频处理失败，请换一个视频再试")
        compose.onNodeWithText("视频").assertExists()
    }

    @Test
    fun aSupportReplyCountsAsUnreadUntilItIsSeen() {
        // Submits straight through the repository on the main looper with a fresh id, no
        // attachments and no video.
        val sent = onMainLooper { repository.submit(UUID.randomUUID().toString(), "导出的文件打不开", emptyList(), null) {} }
        assertEquals(FeedbackSubmissionResult.SENT, sent.getOrThrow())
        // Informs the inbox that a message was sent; the stub reply below is then added to it.
        runBlocking { inbox.submitted() }
        postSupportReply(account, "已修复，请更新到最新版本")

        // The status poll asks again five minutes after the last ask.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        runBlocking {
            // The poll runs on the IO dispatcher until the inbox reports an unread reply, fails
            // after 30 s, and is then cancelled.
            val poll = launch(Dispatchers.IO) { FeedbackPollJob(inbox).run() }
            withTimeout(30_000) { inbox.state.first { it.unreadIds.isNotEmpty() } }
            poll.cancel()
        }
        assertEquals(1, inbox.state.value.unreadIds.size)

        // The page loads the list; the reply lies below the form, and is seen once scrolled to.
        compose.setContent { FeedbackScreen(inbox, onBack = {}) }
        // The page loads the replies itself; the reply stays unread until it is scrolled into
        // view.
        compose.waitUntil(10_000) { inbox.state.value.replies.isNotEmpty() }
        compose.waitForIdle()
        assertEquals(1, inbox.state.value.unreadIds.size)
        // The reply's list item key is "reply:" followed by its id, the only unread id.
        compose.onNode(hasScrollAction()).performScrollToKey("reply:" + inbox.state.value.unreadIds.single())
        waitFor("已修复，请更新到最新版本")
        compose.waitUntil(10_000) { inbox.state.value.unreadIds.isEmpty() }
        // A new inbox on the same account must read the seen state back, with replies known and
        // none unread.
        val reopened = FeedbackInbox(context, account, BackendApi.session(context)!!, repository)
        assertTrue(reopened.state.value.hasKnownReplies && reopened.state.value.unreadIds.isEmpty())
    }
}
