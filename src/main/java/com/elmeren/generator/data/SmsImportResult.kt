/*
 * Counts of added and skipped messages, plus a summary preview.
 */
package com.elmeren.generator.data

data class SmsImportResult(
    val added: Int,
    val skipped: Int,
    val preview: SmsPreview
)
