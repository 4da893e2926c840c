/*
 * One ledger row, where rawId and marker together identify the created contact.
 */
package com.elmeren.generator.data

data class GeneratedContact(
    val rawId: Long,
    val marker: String,
    val name: String,
    val number: String,
    val source: String,
    val createdAt: Long,
)
