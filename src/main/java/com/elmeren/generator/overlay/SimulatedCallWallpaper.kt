/*
 * Keeps a user-chosen image as the simulated call wallpaper and falls back to the system wallpaper
 * when none is saved. saveSelection decodes the picked Uri into a bitmap whose longest side is no
 * larger than MAX_EDGE, re-encodes it as JPEG and commits it through AtomicFile, so a failed write
 * leaves any earlier file in place. drawable reads that file back, and hasSelection and
 * clearSelection check for it or delete it.
 */
package com.elmeren.generator.overlay

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

object SimulatedCallWallpaper {
    private const val MAX_EDGE = 2048

    /**
     * The file lives under noBackupFilesDir, so the saved image is excluded from backups.
     */
    private fun file(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "simulated_call_wallpaper.jpg"))

    fun hasSelection(context: Context) = file(context).baseFile.isFile

    fun clearSelection(context: Context) = file(context).delete()

    /**
     * A missing file, a read error or a null decode result all fall through to the system
     * wallpaper path.
     */
    fun drawable(context: Context): Drawable? = file(context).let { atomicFile ->
        runCatching {
            atomicFile.openRead().use { Drawable.createFromStream(it, null) }
        }.getOrNull()
    } ?: run {
        val currentWallpaper = WallpaperManager.getInstance(context)
        // Reading the system wallpaper needs all-files access on API 30 and above or, below API
        // 33, the storage read permission. Without either, null is returned and the call is never
        // attempted.
        val hasWallpaperAccess =
            (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) ||
                (Build.VERSION.SDK_INT < 33 &&
                    context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)
        if (hasWallpaperAccess) {
            runCatching { currentWallpaper.drawable }.getOrNull()
        } else {
            null
        }
    }

    fun saveSelection(context: Context, uri: Uri) {
        val resolver = context.contentResolver
        // ImageDecoder needs API 28, so older devices decode twice: first for bounds only, then
        // with a power-of-two sample size.
        val bitmap = if (Build.VERSION.SDK_INT < 28) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            val largestEdge = maxOf(bounds.outWidth, bounds.outHeight)
            if (largestEdge <= 0) throw IOException("Invalid wallpaper")
            var sampleSize = 1
            // For example, a 5000 px longest edge gives 5000/2=2500, which is still over 2048, so
            // sampleSize becomes 4 and the decode comes out at about 1250 px.
            while (largestEdge / sampleSize > MAX_EDGE) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: throw IOException("Cannot decode wallpaper")
        } else {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // Scales so the longest edge equals MAX_EDGE. A 4096x3072 image gives 0.5 and a
                // 2048x1536 target, while images already within 2048 keep their size.
                val scale =
                    MAX_EDGE.toFloat() / maxOf(info.size.width, info.size.height)
                if (scale < 1f) {
                    decoder.setTargetSize(
                        (info.size.width * scale).roundToInt().coerceAtLeast(1),
                        (info.size.height * scale).roundToInt().coerceAtLeast(1)
                    )
                }
            }
        }
        // Any failure, including compress returning false, makes failWrite discard the partial
        // output before the exception is rethrown. The outer finally recycles the bitmap whether
        // or not the save succeeds.
        try {
            val atomicFile = file(context)
            val output = atomicFile.startWrite()
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                    throw IOException("Cannot save wallpaper")
                }
                atomicFile.finishWrite(output)
            } catch (e: Exception) {
                atomicFile.failWrite(output)
                throw e
            }
        } finally {
            bitmap.recycle()
        }
    }
}
