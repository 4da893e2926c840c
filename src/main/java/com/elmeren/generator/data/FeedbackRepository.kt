/*
 * Checks, compresses and posts user feedback with its media, and loads replies from one configured
 * endpoint. Attachments must be content URIs of the right MIME type within the kind's byte limit.
 * submit copies each attachment into cache files, lets FeedbackMediaCompressor shrink it, streams
 * one multipart POST and then deletes the staged files. A mutex shared by all instances serializes
 * submissions. Accepted request ids are saved per account and local day in shared preferences,
 * which both enforces FEEDBACK_DAILY_LIMIT and answers a repeated request id with SENT without
 * resending. Every HTTP call needs a session token and throws IOException when the endpoint is
 * unset.
 */
package com.elmeren.generator.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Counts accepted request ids per account per local day. submit checks it locally, and the server
 * can also report it as FEEDBACK_LIMIT.
 */
const val FEEDBACK_DAILY_LIMIT = 2
const val FEEDBACK_IMAGE_LIMIT = 3
const val FEEDBACK_TEXT_LIMIT = 1000

// Media is only accepted from an HTTPS URL with a non-blank host.
fun isFeedbackMediaOrigin(scheme: String?, host: String?): Boolean =
    !host.isNullOrBlank() && scheme == "https"

/**
 * Repository for app feedback, encapsulating media compression and HTTP uploads.
 *
 * @property userId The user ID used when no backend account is stored.
 */
class FeedbackRepository(context: Context, private val userId: String) {
    private val appContext = context.applicationContext
    private val compressor = FeedbackMediaCompressor(context.applicationContext)
    private val cacheDir = context.cacheDir
    private val resolver = context.applicationContext.contentResolver
    private val preferences = context.getSharedPreferences("feedback_submission", Context.MODE_PRIVATE)
    /**
     * Null when the service URI cannot be resolved. isConfigured then reports false and every
     * connection attempt throws.
     */
    private val endpoint = BackendApi.serviceUri("https://service.example/v1".trimEnd('/'))?.let { URI("$it/feedback") }

    /**
     * Validates and streaming copy-checks a media attachment.
     *
     * @param uri Selected attachment URI.
     * @param attachment Info class for the limits of the media type.
     */
    suspend fun checkAttachment(uri: Uri, attachment: FeedbackAttachment) = withContext(Dispatchers.IO) {
        attachmentMime(uri, attachment)
        // The whole stream is read through copyWithinLimit, with no output, only when the provider
        // reports no usable size. A reported size over the limit has already thrown.
        if (!hasKnownSizeWithinLimit(uri, attachment)) {
            openAttachment(uri).use { copyWithinLimit(attachment, it, null, coroutineContext) }
        }
    }

    /**
     * Returns true only for a reported size from 1 to maxBytes. Query errors, no row, a missing or
     * null column and size 0 all give false, and a larger size throws FeedbackAttachmentTooLarge.
     */
    private fun hasKnownSizeWithinLimit(uri: Uri, attachment: FeedbackAttachment): Boolean {
        val size = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst() && column >= 0 && !cursor.isNull(column)) cursor.getLong(column) else null
            }
        }.getOrNull() ?: return false
        if (size > attachment.maxBytes) throw FeedbackAttachmentTooLarge(attachment)
        return size > 0
    }

    private fun attachmentMime(uri: Uri, attachment: FeedbackAttachment): String {
        // Only content URIs pass. The MIME type must start with the kind's prefix and be a bare
        // type/subtype; e.g. image/png passes, but image/png;x=1 fails the regex.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw IOException("Unsupported attachment URI")
        return resolver.getType(uri)?.takeIf {
            it.startsWith(attachment.mimePrefix) && it.matches(MIME_TYPE)
        } ?: throw IOException("Unsupported attachment")
    }

    private fun openAttachment(uri: Uri) =
        resolver.openInputStream(uri) ?: throw IOException("Attachment unavailable")

    suspend fun submit(
        requestId: String,
        text: String,
        images: List<Uri>,
        video: Uri?,
        onUploading: () -> Unit
    ): FeedbackSubmissionResult {
        return withContext(Dispatchers.IO) {
            // These checks throw IllegalArgumentException before any work starts. Text length
            // counts code points, so an emoji stored as a surrogate pair counts once toward 1000.
            require(text.isNotBlank() && text.codePointCount(0, text.length) <= FEEDBACK_TEXT_LIMIT)
            require(images.size <= FEEDBACK_IMAGE_LIMIT)
            require(images.distinct().size == images.size)
            // The lock lives in the companion, so the daily check and the receipt write of two
            // submissions cannot interleave.
            submissionLock.withLock {
                val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())
                val payloadUserId = UserSessionStore.backendAccount(appContext) ?: userId
                val receiptKey = "accepted_${payloadUserId}_$day"
                // A repeated requestId returns SENT without resending. Otherwise, two stored ids
                // for today mean the limit is reached; e.g. with ids a and b stored, submitting c
                // gives DAILY_LIMIT.
                val acceptedIds = preferences.getStringSet(receiptKey, emptySet()).orEmpty().toSet()
                if (requestId in acceptedIds) return@withContext FeedbackSubmissionResult.SENT
                if (acceptedIds.size >= FEEDBACK_DAILY_LIMIT) {
                    return@withContext FeedbackSubmissionResult.DAILY_LIMIT
                }
                if (!isConfigured()) return@withContext FeedbackSubmissionResult.SERVICE_UNAVAILABLE
                val staged = mutableListOf<File>()
                try {
                    // Every attachment is staged and compressed before onUploading runs, so a
                    // failing file aborts the submission before anything is uploaded.
                    val preparedImages = images.map {
                        prepareAttachment(staged, coroutineContext, it, FeedbackAttachment.IMAGE)
                    }
                    val preparedVideo = video?.let {
                        prepareAttachment(staged, coroutineContext, it, FeedbackAttachment.VIDEO)
                    }
                    withContext(Dispatchers.Main.immediate) { onUploading() }
                    try {
                        send(requestId, text, preparedImages, preparedVideo)
                    } catch (error: BackendException) {
                        // A server-side limit maps to DAILY_LIMIT without saving a receipt.
                        if (error.code == "FEEDBACK_LIMIT") {
                            return@withContext FeedbackSubmissionResult.DAILY_LIMIT
                        }
                        throw error
                    }
                    // commit writes synchronously, so the receipt is stored before SENT is
                    // returned.
                    if (!preferences.edit().putStringSet(receiptKey, acceptedIds + requestId).commit()) {
                        throw IOException("Cannot save feedback receipt")
                    }
                } finally {
                    // Runs on every exit from the try, including the DAILY_LIMIT return, so no
                    // staged copy stays in the cache.
                    staged.forEach(File::delete)
                }
                FeedbackSubmissionResult.SENT
            }
        }
    }

    private fun send(
        requestId: String,
        text: String,
        images: List<Pair<File, String>>,
        video: Pair<File, String>?
    ) {
        val connection = openConnection("POST")
        try {
            val boundary = UUID.randomUUID().toString()
            connection.doOutput = true
            // Chunked streaming sends the body as it is written instead of buffering whole files
            // in memory. Each retry of the same requestId sends the same idempotency key.
            connection.setChunkedStreamingMode(64 * 1024)
            connection.setRequestProperty("Idempotency-Key", requestId)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.buffered().use { output ->
                output.writeField(boundary, "text", text)
                images.forEachIndexed { index, (file, mime) ->
                    output.writeMedia(boundary, "images", file, mime, index + 1)
                }
                video?.let { (file, mime) -> output.writeMedia(boundary, "video", file, mime, 1) }
                output.writeBytes("--$boundary--\r\n")
            }
            // Only a 429 whose JSON error code is FEEDBACK_LIMIT becomes a BackendException. Any
            // other non-2xx status, or a 2xx body without a non-blank id, is an IOException.
            if (connection.responseCode == 429) {
                val error = connection.errorStream?.bufferedReader()?.use {
                    JSONObject(it.readText())
                }?.optJSONObject("error")
                if (error?.optString("code") == "FEEDBACK_LIMIT") {
                    throw BackendException(429, "FEEDBACK_LIMIT", "今天已提交 2 次反馈")
                }
            }
            if (connection.responseCode !in 200..299 || readJson(connection).optString("id").isBlank()) {
                throw IOException("Feedback was not acknowledged")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun BufferedOutputStream.writeBytes(value: String) = write(value.toByteArray(Charsets.UTF_8))

    private fun BufferedOutputStream.writeField(boundary: String, name: String, value: String) {
        writeBytes(
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"$name\"\r\n\r\n" +
                "$value\r\n"
        )
    }

    private fun BufferedOutputStream.writeMedia(
        boundary: String,
        field: String,
        file: File,
        mime: String,
        index: Int
    ) {
        // The filename comes from the MIME subtype, with jpeg shortened; e.g. image/jpeg at index
        // 2 gives attachment-2.jpg. Images count from 1, and the video is always 1.
        writeBytes(
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"$field\"; filename=\"attachment-$index.${mime.substringAfter('/').replace("jpeg", "jpg")}\"\r\n" +
                "Content-Type: $mime\r\n\r\n"
        )
        file.inputStream().use { it.copyTo(this) }
        writeBytes("\r\n")
    }

    suspend fun replies(token: String): FeedbackHistory = withContext(Dispatchers.IO) {
        val connection = openConnection("GET", token)
        try {
            if (connection.responseCode !in 200..299) throw IOException("Cannot load replies")
            val response = readJson(connection)
            // A missing items array throws. Media URLs that fail secureUri are dropped silently,
            // and for replies that repeat an id only the first is kept.
            val array = response.getJSONArray("items")
            val replies = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val images = item.optJSONArray("images")
                FeedbackReply(
                    item.getString("id"),
                    item.optString("text"),
                    (0 until (images?.length() ?: 0)).mapNotNull {
                        secureUri(images?.optString(it).orEmpty())?.let { uri -> Uri.parse(uri.toString()) }
                    },
                    secureUri(item.optString("video"))?.let { Uri.parse(it.toString()) },
                    item.optBoolean("attachments_expired")
                )
            }.distinctBy(FeedbackReply::id)
            val status = response.optJSONObject("feedback_status")?.let(FeedbackStatus::from)
            FeedbackHistory(replies, status)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The token defaults to the stored session at call time. With redirects disabled, a 3xx
     * response reaches the status checks and fails them.
     */
    private fun openConnection(method: String, token: String? = BackendApi.session(appContext)): HttpURLConnection {
        val endpoint = endpoint ?: throw IOException("Feedback service not configured")
        if (token == null) throw IOException("请先登录再提交反馈")
        return (endpoint.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 45_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
    }

    private fun readJson(connection: HttpURLConnection) =
        connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }

    /**
     * Each file is added to the caller's list before use, so submit's finally deletes it even if a
     * later step throws.
     */
    private fun temporaryFile(list: MutableList<File>, suffix: String) =
        File.createTempFile("feedback-", suffix, cacheDir).also(list::add)

    private suspend fun prepareAttachment(
        list: MutableList<File>,
        context: CoroutineContext,
        uri: Uri,
        attachment: FeedbackAttachment
    ): Pair<File, String> {
        val mime = attachmentMime(uri, attachment)
        // Called only so an oversized attachment is rejected before copying. Its boolean result is
        // not used.
        hasKnownSizeWithinLimit(uri, attachment)
        val original = temporaryFile(list, ".input")
        openAttachment(uri).use { input ->
            original.outputStream().use { output -> copyWithinLimit(attachment, input, output, context) }
        }
        val compressed = temporaryFile(list, ".compressed")
        return compressor.compress(original, mime, compressed, attachment).also {
            // Delete whichever staged file the compressor did not return.
            (if (it.first != original) original else compressed).delete()
        }
    }

    fun isConfigured() = endpoint != null

    private companion object {
        val submissionLock = Mutex()
        val MIME_TYPE = Regex("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+")

        /** Parses [value] and keeps it only for a feedback media origin without user info. */
        fun secureUri(value: String): java.net.URI? {
            val uri = runCatching { java.net.URI(value) }.getOrNull() ?: return null
            // An https URL with user info such as name@host is rejected, as is any string that
            // fails to parse.
            return uri.takeIf { isFeedbackMediaOrigin(it.scheme, it.host) && it.userInfo == null }
        }
    }
}
