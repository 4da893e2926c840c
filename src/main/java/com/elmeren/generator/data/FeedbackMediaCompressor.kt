/*
 * Shrinks a feedback image or video into an output file and decides whether that file or the
 * source should be uploaded, and with which MIME type. compress picks the path by attachment kind.
 * Images are decoded to at most IMAGE_EDGE pixels on the long edge and re-encoded as JPEG, or as
 * WebP when the bitmap has alpha. Videos are transcoded to H.264/AAC MP4 no wider than VIDEO_EDGE,
 * at a bitrate derived from the source. compress then weighs the result against the source and the
 * attachment limit, and wraps every other exception in FeedbackCompressionFailed. The caller owns
 * both files, and this class deletes neither.
 */
package com.elmeren.generator.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class FeedbackMediaCompressor(
    private val context: Context
) {
    /**
     * Returns the file to upload and its MIME type. The source is returned instead when it is an
     * animated image of an uploadable type, or when compressing an uploadable type did not make it
     * smaller; e.g. a 400,000-byte JPEG that re-encodes to 420,000 bytes is sent as the original.
     */
    suspend fun compress(
        source: File,
        mime: String,
        output: File,
        attachment: FeedbackAttachment
    ): Pair<File, String> = try {
        val outputMime: String? = when (attachment) {
            FeedbackAttachment.IMAGE -> compressImage(source, mime, output)
            FeedbackAttachment.VIDEO -> {
                compressVideo(source, output)
                "video/mp4"
            }
        }
        val uploadable = mime in UPLOAD_TYPES
        val size = output.length()
        when {
            outputMime == null && !uploadable -> throw IOException("Animated image format is not supported for uploads")
            outputMime == null -> source to mime
            // A zero-length output means nothing was encoded. The maxBytes check below covers only
            // the compressed file; a returned source skips it.
            size <= 0L -> throw IOException("Empty compressed attachment")
            uploadable && size >= source.length() -> source to mime
            size > attachment.maxBytes -> throw IOException("Encoded attachment is too large")
            else -> output to outputMime
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown as is, so the coroutine ends cancelled instead of reporting a
        // compression failure.
        throw e
    } catch (exception: Exception) {
        throw FeedbackCompressionFailed(attachment, exception)
    }

    /**
     * Returns the written MIME type. It returns null without writing output when the image is
     * animated and its type may be uploaded unchanged.
     */
    private fun compressImage(source: File, inputMime: String, output: File): String? {
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var animated = false
            // The header callback runs before any pixels are decoded, so the target size set here
            // limits memory; e.g. a 4000x3000 image gives scale 0.36 and decodes to 1440x1080,
            // while smaller images decode at full size.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(source)) { decoder, info, _ ->
                animated = info.isAnimated
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val scale = IMAGE_EDGE / maxOf(info.size.width, info.size.height).toFloat()
                if (scale < 1f) {
                    decoder.setTargetSize(
                        (info.size.width * scale).roundToInt().coerceAtLeast(1),
                        (info.size.height * scale).roundToInt().coerceAtLeast(1)
                    )
                }
            }.also {
                // Only one frame of an animated image is decoded. So that the animation is kept,
                // the bitmap is freed and the caller falls back to the source.
                if (animated && inputMime in UPLOAD_TYPES) {
                    it.recycle()
                    return null
                }
            }
        } else {
            decodeLegacyImage(source)
        }
        try {
            val useWebp = bitmap.hasAlpha()
            // JPEG has no alpha channel, so transparent bitmaps use WebP: the lossy constant from
            // API 30, and the deprecated one before that.
            val format = when {
                useWebp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Bitmap.CompressFormat.WEBP_LOSSY
                useWebp -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.JPEG
            }
            encodeImage(output, bitmap, format, 74)
            // A second pass at quality 62 overwrites the same file when the first result exceeds
            // 500,000 bytes. There is no third pass.
            if (output.length() > 500_000L) encodeImage(output, bitmap, format, 62)
            return if (format == Bitmap.CompressFormat.JPEG) "image/jpeg" else "image/webp"
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Opening the stream truncates the file, so each call replaces any earlier encoding. A false
     * result from compress becomes an IOException.
     */
    private fun encodeImage(
        file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int
    ) = file.outputStream().buffered().use {
        if (!bitmap.compress(format, quality, it)) throw IOException("Unable to encode image")
    }

    private fun decodeLegacyImage(source: File): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, options)
        val edge = maxOf(options.outWidth, options.outHeight)
        if (edge <= 0) throw IOException("Invalid image dimensions")
        var sampleSize = 1
        // Halves until the long edge is at most twice IMAGE_EDGE, and leaves exact scaling to the
        // matrix; e.g. edge 4000 gives sample size 2 and a 2000x1500 decode, which scale 0.72 then
        // turns into 1440x1080.
        while (edge / sampleSize > IMAGE_EDGE * 2) sampleSize *= 2
        options.apply {
            inJustDecodeBounds = false
            inSampleSize = sampleSize
        }
        val decoded = BitmapFactory.decodeFile(source.path, options)
            ?: throw IOException("Unable to decode image")
        val exif = runCatching { ExifInterface(source.path) }.getOrNull()
        val scale = min(1f, IMAGE_EDGE / maxOf(decoded.width, decoded.height).toFloat())
        val matrix = Matrix().apply {
            // A negative x scale mirrors the image before the EXIF rotation is applied.
            setScale(if (exif?.isFlipped == true) -scale else scale, scale)
            postRotate(exif?.rotationDegrees?.toFloat() ?: 0f)
        }
        if (matrix.isIdentity) return decoded
        val transformed = try {
            Bitmap.createBitmap(
                decoded, 0, 0, decoded.width, decoded.height, matrix, true
            )
        } catch (e: Exception) {
            decoded.recycle()
            throw e
        }
        // createBitmap may return the same instance, which must then stay alive.
        if (transformed !== decoded) decoded.recycle()
        return transformed
    }

    @OptIn(UnstableApi::class)
    private suspend fun compressVideo(source: File, output: File) {
        val retriever = MediaMetadataRetriever()
        val width: Int
        val height: Int
        val duration: Long
        try {
            retriever.setDataSource(source.path)
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
        // Duration in milliseconds divides the bitrate formula, so it must be positive; e.g.
        // 2,000,000 bytes over 20,000 ms is 800,000 bit/s, 55% is 440,000, and less 131,072 gives
        // 308,928, while 10,000,000 bytes over the same time clamps to 1,000,000.
        if (maxOf(width, height) <= 0 || duration <= 0L) throw IOException("Invalid video metadata")
        // About 55% of the source bitrate less 128 kbit/s, clamped to 100 kbit/s..1 Mbit/s.
        val target = (source.length() * 8_000 / duration * 55 / 100 - 131_072)
            .coerceIn(100_000L, 1_000_000L).toInt()
        val scale = min(1f, VIDEO_EDGE / maxOf(width, height).toFloat())
        val effects = buildList {
            if (scale < 1f) {
                add(ScaleAndRotateTransformation.Builder().setScale(scale, scale).build())
            }
        }
        val edited = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(source)))
            .setEffects(Effects(emptyList(), effects)).build()
        // The transformer is built, started and cancelled on the main thread, whose looper also
        // delivers the listener callbacks.
        withContext(Dispatchers.Main.immediate) {
            val factory = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder().setBitrate(target).build()
                ).build()
            var transformer: Transformer? = null
            val builder = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(factory)
            try {
                // The isActive checks make sure the continuation resumes at most once and never
                // after cancellation.
                suspendCancellableCoroutine<Unit> { continuation ->
                    transformer = builder.addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            if (continuation.isActive) continuation.resume(Unit)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            if (continuation.isActive) continuation.resumeWithException(exportException)
                        }
                    }).build()
                    transformer?.start(edited, output.path)
                }
            } finally {
                // Also runs after completion. When the coroutine is cancelled mid-export, it stops
                // the running export.
                transformer?.cancel()
            }
        }
    }

    private companion object {
        const val IMAGE_EDGE = 1_440
        const val VIDEO_EDGE = 960
        val UPLOAD_TYPES = setOf("image/jpeg", "image/png", "image/webp", "video/mp4")
    }
}
