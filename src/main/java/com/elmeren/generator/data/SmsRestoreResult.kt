/*
 * Restore outcome counts, plus whether the SMS role is still needed.
 */
package com.elmeren.generator.data

data class SmsRestoreResult(
    val restored: Int,
    val existing: Int,
    val skipped: Int,
    val failed: Int,
    val needsRole: Boolean
)
