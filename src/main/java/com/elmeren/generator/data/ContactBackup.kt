/*
 * Holds one backup's id, its created value and its count.
 */
package com.elmeren.generator.data

data class ContactBackup(
    val id: Long,
    val created: Long,
    val count: Int
)
