package com.elmeren.generator.data

/**
 * Contacts now in the archive, and how many of them have a phone number. The store fills the first
 * two; archiveId, retainedCount and capped are what the import screen copies over, and this store
 * keeps one archive without a cap, so they stay at their defaults.
 */
data class ContactImportResult(
    val rowCount: Int = 0,
    val withPhones: Int = 0,
    val archiveId: Long? = null,
    val retainedCount: Int = 0,
    val capped: Boolean = false
)
