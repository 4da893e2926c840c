/*
 * Lists the call audio the user can pick: built-in raw resources followed by recordings found in
 * an app-owned folder. Each entry's id encodes its source, "raw:" for built-ins and "file:" plus
 * absolute path for recordings, and resolveById maps a stored id back to an entry. Unknown or
 * blank ids fall back to the first built-in.
 */
package com.elmeren.generator.data

import android.content.Context
import com.elmeren.generator.R
import java.io.File
import java.util.Locale

object CallAudioCatalog {

    val builtInEntries: List<CallAudioEntry> = listOf(
        CallAudioEntry(
            id = "raw:0",
            title = "男朋友催上车",
            rawResId = R.raw.call_audio_nanpengyou
        ),
        CallAudioEntry(
            id = "raw:1",
            title = "姥姥催回家",
            rawResId = R.raw.call_audio_laolao
        ),
        CallAudioEntry(
            id = "raw:2",
            title = "老板催报表叫加班",
            rawResId = R.raw.call_audio_laoban
        )
    )

    fun recordingsDir(context: Context): File {
        // External app storage is used when available, internal files otherwise; the folder is
        // created on demand.
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        return File(root, "call_audio_records").apply {
            if (!exists()) mkdirs()
        }
    }

    fun customEntries(context: Context): List<CallAudioEntry> {
        val dir = recordingsDir(context)
        // listFiles returns null when the folder cannot be read, which yields an empty list;
        // newest recordings come first.
        val files = dir.listFiles()?.filter { file ->
            file.isFile && file.extension.lowercase(Locale.ROOT) in setOf("m4a", "mp3", "wav", "aac")
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
        return files.map { file ->
            CallAudioEntry(
                id = "file:${file.absolutePath}",
                title = file.nameWithoutExtension,
                filePath = file.absolutePath
            )
        }
    }

    fun allEntries(context: Context): List<CallAudioEntry> {
        return builtInEntries + customEntries(context)
    }

    fun resolveById(context: Context, id: String?): CallAudioEntry {
        // Blank ids and ids of deleted recordings both resolve to the first built-in, so a result
        // is always returned.
        if (id.isNullOrBlank()) return builtInEntries.first()
        return allEntries(context).firstOrNull { it.id == id } ?: builtInEntries.first()
    }

    fun selectedTitle(context: Context, id: String?): String {
        return resolveById(context, id).title
    }
}
