package com.elmeren.generator.data

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/** The two kinds of feedback media, with the size limit and the MIME type each accepts. */
enum class FeedbackAttachment(val label: String, val maxMb: Int, val mimePrefix: String) {
    IMAGE("图片", 10, "image/"),
    VIDEO("视频", 50, "video/");

    val maxBytes: Long get() = maxMb * 1024L * 1024L
}

/** An attachment is larger than its kind allows, by its reported size or by the bytes read. */
class FeedbackAttachmentTooLarge(val attachment: FeedbackAttachment) :
    IOException("${attachment.label}不能超过 ${attachment.maxMb} MB")

/** The attachment could not be made ready to upload; the cause says why. */
class FeedbackCompressionFailed(val attachment: FeedbackAttachment, cause: Throwable) :
    IOException("${attachment.label}处理失败，请换一个${attachment.label}再试", cause)

/**
 * Copies [input] to [output] (or only counts it when output is null) and returns the byte count;
 * throws FeedbackAttachmentTooLarge as soon as more than the attachment's maxBytes were read.
 */
internal fun copyWithinLimit(
    attachment: FeedbackAttachment,
    input: InputStream,
    output: OutputStream?,
    context: CoroutineContext
): Long {
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        context.ensureActive()
        val read = input.read(buffer)
        if (read < 0) return total
        total += read
        if (total > attachment.maxBytes) throw FeedbackAttachmentTooLarge(attachment)
        output?.write(buffer, 0, read)
    }
}
