/*
 * Summary of messages: count, addresses, nullable oldest and latest stamps, and bytes.
 */
package com.elmeren.generator.data

data class SmsPreview(
    val count: Int,
    val addresses: Int,
    val oldest: Long?,
    val latest: Long?,
    val bytes: Long
)
