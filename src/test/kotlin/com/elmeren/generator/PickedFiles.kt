/*
 * Serves test files as picked content Uris. add registers this provider under the authority
 * "picked", records the name's MIME type and reported size in the companion maps that getType and
 * query read, and gives Robolectric's resolver a supplier of the bytes. picture makes image bytes
 * to pass to add.
 */
package com.elmeren.generator

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What a gallery hands the app: content://picked/<name> with the MIME type given and the size it
 * reports (none when unsized), its bytes served through Robolectric's resolver.
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * A name never added has no type, so null is returned.
     */
    override fun getType(uri: Uri) = types[uri.lastPathSegment]
    /**
     * Projection and selection are ignored: there is always one row with only SIZE, null for a
     * file added with sized = false, so the reader has to count the bytes itself.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(sizes[uri.lastPathSegment])) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Keyed by the Uri's last path segment; adding a name again overwrites its type and size.
         */
        private val types = mutableMapOf<String, String>()
        private val sizes = mutableMapOf<String, Long?>()

        fun add(context: Context, name: String, type: String, bytes: ByteArray, sized: Boolean = true): Uri {
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            val uri = Uri.parse("content://picked/$name")
            types[name] = type
            sizes[name] = bytes.size.toLong().takeIf { sized }
            // Each open gets a fresh ByteArrayInputStream over the same array, so one Uri can be
            // read more than once.
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }

        /** A picture of colour gradients, half transparent when asked. */
        fun picture(width: Int, height: Int, format: String = "png", alpha: Boolean = false): ByteArray {
            val image = BufferedImage(width, height, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
            for (x in 0 until width) for (y in 0 until height) {
                // Red is x mod 256, green y mod 256 and blue (x + y) mod 256; pixel (300, 10) is
                // red 44, green 10, blue 54. The top byte is alpha: zero on the left half when
                // alpha is asked for, full everywhere else.
                image.setRGB(x, y, (x % 256 shl 16 or (y % 256 shl 8) or (x + y) % 256) or (if (alpha && x < width / 2) 0 else -0x1000000))
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
        }
    }
}
