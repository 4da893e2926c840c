package com.elmeren.generator.data

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.PickedFiles
import com.elmeren.generator.newDevice
import com.elmeren.generator.onMainLooper
import com.elmeren.generator.ui.screens.FeedbackTextLimiter
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules feedback rests on: what may be attached, how images are made small, and the limits. */
@RunWith(RobolectricTestRunner::class)
class FeedbackRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = FeedbackRepository(context, "user")

    private fun check(uri: Uri, attachment: FeedbackAttachment = FeedbackAttachment.IMAGE) =
        runCatching { runBlocking { repository.checkAttachment(uri, attachment) } }.exceptionOrNull()

    private fun send(text: String, images: List<Uri> = emptyList()) =
        onMainLooper { repository.submit(UUID.randomUUID().toString(), text, images, null) {} }

    // Compose state is written outside any composition. Compose applies those writes on the main
    // looper: let it, or the dispatch is lost with the looper and later Compose tests never idle.
    @After
    fun applyStateWrites() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun attachmentsMustBeMediaOfTheirKindWithinTheirSize() {
        val picture = PickedFiles.picture(10, 10)
        assertEquals(null, check(PickedFiles.add(context, "ok.png", "image/png", picture)))
        val tooLarge = ByteArray(FeedbackAttachment.IMAGE.maxBytes.toInt() + 1)
        // Refused by the size the gallery reports, or by counting the bytes when it reports none.
        assertTrue(check(PickedFiles.add(context, "large.png", "image/png", tooLarge)) is FeedbackAttachmentTooLarge)
        assertTrue(check(PickedFiles.add(context, "unsized.png", "image/png", tooLarge, sized = false)) is FeedbackAttachmentTooLarge)
        val wrongType = check(PickedFiles.add(context, "notes.txt", "text/plain", picture))
        assertTrue(wrongType is IOException && wrongType !is FeedbackAttachmentTooLarge)
        val notPicked = check(Uri.fromFile(File(context.cacheDir, "ok.png").apply { writeBytes(picture) }))
        assertTrue(notPicked is IOException && notPicked !is FeedbackAttachmentTooLarge)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes and encodes for real
    fun imagesAreScaledToTheEdgeLimitAndReencodedUnlessThatGainsNothing() {
        val compressor = FeedbackMediaCompressor(context)
        fun compress(name: String, bytes: ByteArray) = runBlocking {
            val source = File(context.cacheDir, name).apply { writeBytes(bytes) }
            compressor.compress(source, "image/png", File(context.cacheDir, "$name.out"), FeedbackAttachment.IMAGE)
        }
        val (wide, wideType) = compress("wide.png", PickedFiles.picture(2880, 1920))
        assertEquals("image/jpeg", wideType)
        ImageIO.read(wide).let { assertEquals(1440 to 960, it.width to it.height) }
        // Transparency needs WebP; a picture that re-encoding makes no smaller goes as it is.
        assertEquals("image/webp", compress("clear.png", PickedFiles.picture(1600, 1200, alpha = true)).second)
        val (dot, dotType) = compress("dot.png", PickedFiles.picture(1, 1))
        assertEquals("dot.png" to "image/png", dot.name to dotType)
    }

    @Test
    fun theFormsLimits() {
        // Text is cut at 1000 code points, none split; an edit after an attempt is a new request.
        val text = mutableStateOf("")
        val attempted = mutableStateOf(true)
        val requestId = mutableStateOf("first")
        FeedbackTextLimiter(text, attempted, requestId)("😀".repeat(1001))
        assertEquals("😀".repeat(1000), text.value)
        assertNotEquals("first", requestId.value)
        assertFalse(attempted.value)
        assertTrue(send("a".repeat(1001)).exceptionOrNull() is IllegalArgumentException)
        val images = (1..4).map { PickedFiles.add(context, "$it.png", "image/png", PickedFiles.picture(10, 10)) }
        assertTrue(send("四张图片", images).exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun theServiceRefusesAThirdFeedbackInADayEvenWithoutTheLocalReceipts() {
        newDevice(context)
        runBlocking { UserSessionStore.signInGuest(context, guestDeviceId(context)!!) }
        repeat(2) { assertEquals(FeedbackSubmissionResult.SENT, send("反馈 $it").getOrThrow()) }
        context.getSharedPreferences("feedback_submission", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(FeedbackSubmissionResult.DAILY_LIMIT, send("第三次").getOrThrow())
    }
}
