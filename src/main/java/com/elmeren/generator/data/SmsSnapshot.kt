/*
 * One stored snapshot: its id, creation time, message count and size.
 */
package com.elmeren.generator.data

data class SmsSnapshot(
    val id: Long,
    val created: Long,
    val count: Int,
    val bytes: Long
)
