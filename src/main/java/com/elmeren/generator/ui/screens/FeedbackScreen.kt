/*
 * Lays out the feedback page and the dialogs it owns. Form state lives in remembered states that
 * are handed to the form item. Picked media flows from the launchers through addPicked, which
 * checks each item with the repository before writing it into that state. The inbox state is
 * collected from FeedbackInbox, and it feeds both the inbox item and the reply items. Each dialog
 * is shown while its nullable or boolean state is set, and dismissing it clears that state.
 * FeedbackMediaPreview shows an image loaded through produceState, or plays a video inside an
 * AndroidView.
 */
package com.elmeren.generator.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.elmeren.generator.data.FEEDBACK_IMAGE_LIMIT
import com.elmeren.generator.data.FeedbackAttachment
import com.elmeren.generator.data.FeedbackAttachmentTooLarge
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.ui.components.recordFormHeaderBrush
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The feedback page: the form (text, up to 3 images, 1 video) above the service's replies. Replies
 * that stay in view are marked read, which clears them from the profile tab's unread count.
 */
@Composable
fun FeedbackScreen(
    feedbackInbox: FeedbackInbox,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val scope = rememberCoroutineScope()
    // Keyed on context, so the repository and the user id it is built with are created again only
    // when the context changes.
    val repository = remember(context) {
        FeedbackRepository(context, UserSessionStore.getOrCreateUserId(context))
    }
    val text = rememberSaveable { mutableStateOf("") }
    val didAttemptSubmission = rememberSaveable { mutableStateOf(false) }
    // updateRequest replaces this id once a submission attempt is followed by a change to the
    // form.
    val requestId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val imageValues = rememberSaveable { ImageValuesState() }
    val videoValue = rememberSaveable { FeedbackVideoValueState() }
    val pendingGalleryVideo = rememberSaveable { PendingGalleryVideoState() }
    val galleryExplained = remember { mutableStateOf(SettingsStore.hasSeenFeedbackGalleryExplanation(context)) }
    // Unlike the rememberSaveable states above, these flags, the error and the preview are held
    // only while this composition lives.
    val sending = remember { mutableStateOf(false) }
    val checkingAttachments = remember { mutableStateOf(false) }
    val preparingAttachments = remember { mutableStateOf(false) }
    val attachmentError = remember { mutableStateOf<String?>(null) }
    val mediaPreview = remember { mutableStateOf<FeedbackMedia?>(null) }
    val showReceipt = remember { mutableStateOf(false) }
    // Each new inbox state recomposes the page with fresh replies.
    val inboxState by feedbackInbox.state.collectAsState()
    val listState = rememberLazyListState()

    // Each picked item is checked (type and size) before it joins the form; the first that fails
    // stops the rest and its reason is shown.
    fun addPicked(result: ActivityResult, attachment: FeedbackAttachment) {
        // A cancelled pick, or a result with no data, returns before anything changes.
        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK } ?: return
        val clip = data.clipData
        // A multi-select pick arrives in clipData and a single pick in data. If both are missing,
        // the list is empty and the uris check below returns.
        val picked = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        // For a video, room is 1, so a new pick replaces the current video. For images, with a
        // limit of 3 and 2 attached, room is 1. coerceAtLeast(0) keeps take from getting a
        // negative count, which would throw.
        val room = if (attachment == FeedbackAttachment.VIDEO) 1 else (FEEDBACK_IMAGE_LIMIT - imageValues.value.size).coerceAtLeast(0)
        // Filtering before take stops already attached images from using up room. distinct drops a
        // uri picked twice in the same result.
        val uris = picked.filter { it.toString() !in imageValues.value }.distinct().take(room)
        if (uris.isEmpty()) return
        // Raised before the launch and lowered in finally, so it is cleared on success, on error
        // and on cancellation.
        checkingAttachments.value = true
        attachmentError.value = null
        scope.launch {
            try {
                for (uri in uris) {
                    // A failing check throws and ends the loop. Items added before it stay in the
                    // form.
                    repository.checkAttachment(uri, attachment)
                    // A grant that cannot be taken is ignored, and the item is still added.
                    runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    updateRequest(didAttemptSubmission, requestId)
                    if (attachment == FeedbackAttachment.VIDEO) {
                        videoValue.value = uri.toString()
                    } else {
                        // A new list is assigned rather than the old one changed in place, so the
                        // state registers a new value.
                        imageValues.value = ArrayList(imageValues.value + uri.toString())
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not shown as an
                // attachment error.
                throw error
            } catch (error: Exception) {
                // Only FeedbackAttachmentTooLarge supplies its own message. Any other error, or a
                // null message, falls back to a generic text naming the attachment kind.
                attachmentError.value = (error as? FeedbackAttachmentTooLarge)?.message
                    ?: "无法使用所选${attachment.label}，请换一个再试"
            } finally {
                checkingAttachments.value = false
            }
        }
    }
    // Both launchers use the same contract and differ only in the attachment kind passed to
    // addPicked.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        addPicked(it, FeedbackAttachment.IMAGE)
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        addPicked(it, FeedbackAttachment.VIDEO)
    }

    // Refreshes when the screen enters composition and again whenever a different inbox is passed.
    LaunchedEffect(feedbackInbox) { feedbackInbox.refresh() }
    // Runs for as long as the list state and inbox stay the same, marking replies read as they
    // stay in view.
    LaunchedEffect(listState, feedbackInbox) { trackReadReplies(listState, feedbackInbox) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(recordFormHeaderBrush)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Text("意见反馈", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
        }
        val replies = inboxState.replies
        // weight(1f) gives the list all the height left under the header row.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed keys "form" and "inbox" keep these items' state when replies are added or
            // removed below them.
            item(key = "form") {
                with(
                    FeedbackSurfaceItem(
                        text, didAttemptSubmission, requestId, sending,
                        text.value.codePointCount(0, text.value.length), imageValues, checkingAttachments,
                        videoPicker, imagePicker, context, galleryExplained, pendingGalleryVideo, videoValue,
                        mediaPreview, attachmentError, resolver, scope, preparingAttachments, repository,
                        feedbackInbox, showReceipt,
                    )
                ) { invoke() }
            }
            item(key = "inbox") { with(FeedbackInboxItem(inboxState, feedbackInbox, scope)) { invoke() } }
            // Lazy list keys must be unique. Keying each reply through ReplyKey keeps item state
            // attached to its reply when the list changes.
            items(replies.size, key = { ReplyKey(replies[it]) }) {
                FeedbackItemContent(replies, it, mediaPreview)
            }
        }
    }

    // Shown while a pending video choice is stored. Both the outside-tap dismissal and the cancel
    // button clear it, and the confirm action receives the stored value.
    pendingGalleryVideo.value?.let { video ->
        AlertDialog(
            onDismissRequest = ClearPendingGalleryVideoAction(pendingGalleryVideo),
            confirmButton = {
                TextButton(onClick = OpenGalleryAction(context, video, pendingGalleryVideo, galleryExplained, videoPicker, imagePicker)) {
                    Text("继续")
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingGalleryVideoAction(pendingGalleryVideo)) { Text("取消") } },
            title = { Text("从相册选择") },
            text = { Text("系统会打开相册，应用只读取你选中的图片或视频，并随反馈上传给客服。") },
        )
    }
    // The receipt closes the same way whether the user taps outside or taps the button.
    if (showReceipt.value) {
        AlertDialog(
            onDismissRequest = { showReceipt.value = false },
            confirmButton = { TextButton(onClick = { showReceipt.value = false }) { Text("知道了") } },
            title = { Text("反馈已提交") },
            text = { Text("客服回复后会显示在本页下方。") },
        )
    }
    // The preview stays open while mediaPreview holds a value, and dismissing it sets the value
    // back to null.
    mediaPreview.value?.let { FeedbackMediaPreview(it) { mediaPreview.value = null } }
}

/** Shows one image, or plays one video, of the form or of a reply. */
@Composable
private fun FeedbackMediaPreview(media: FeedbackMedia, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(12.dp), color = Color.Black) {
            Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), contentAlignment = Alignment.Center) {
                if (media.video) {
                    // Keyed on media, so showing a different video starts again without an error.
                    val playbackError = remember(media) { mutableStateOf(false) }
                    if (playbackError.value) {
                        Text("无法播放此视频", color = Color.White)
                    } else {
                        // onRelease hands the view to FeedbackMediaVideoStopper when it leaves
                        // composition, such as on dismiss.
                        AndroidView(
                            factory = FeedbackMediaVideoFactory(media, playbackError),
                            modifier = Modifier.fillMaxWidth(),
                            onRelease = FeedbackMediaVideoStopper,
                        )
                    }
                } else {
                    // A failure with its own exception stands in for "still loading". Remembered
                    // per media, it is told apart from a real load failure by an identity check in
                    // onFailure.
                    val loading = remember(media) { Result.failure<Bitmap>(IllegalStateException()) }
                    // Starts from the loading value and reloads whenever the context or the media
                    // changes.
                    val image by produceState(loading, context, media) { produceFeedbackMedia(context, media) }
                    image.fold(
                        onSuccess = {
                            Image(it.asImageBitmap(), "图片预览", Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                        },
                        onFailure = { Text(if (image == loading) "正在加载…" else "无法加载图片", color = Color.White) },
                    )
                }
            }
        }
    }
}
