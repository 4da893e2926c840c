/*
 * One selectable audio with either a raw resource or a file path.
 */
package com.elmeren.generator.data

data class CallAudioEntry(
    val id: String,
    val title: String,
    val rawResId: Int? = null,
    val filePath: String? = null
)
