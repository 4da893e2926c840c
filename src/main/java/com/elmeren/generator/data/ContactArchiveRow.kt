/*
 * Pairs an archived contact with the fingerprint key of its stored record.
 */
package com.elmeren.generator.data

data class ContactArchiveRow(val key: String, val contact: ArchivedContact)
