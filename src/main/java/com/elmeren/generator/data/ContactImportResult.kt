package com.elmeren.generator.data

/** Contacts now in the archive, and how many of them have a phone number. */
data class ContactImportResult(
    val count: Int,
    val withPhones: Int
)
