package com.elmeren.generator.data

/**
 * A contact counts as present when one added here has the same name and shares a phone number
 * (by contactPhoneKey) or an email address (ignoring case). Contacts with neither match by name.
 */
class ContactDuplicateIndex {
    private val keys = HashSet<String>()

    fun add(contact: ArchivedContact) {
        keys += keys(contact)
    }

    fun contains(contact: ArchivedContact): Boolean = keys(contact).any(keys::contains)

    private fun keys(contact: ArchivedContact): List<String> {
        val values = contact.phones.map { "phone:" + contactPhoneKey(it).ifBlank { it.trim() } } +
            contact.emails.map { "email:" + it.trim().lowercase() }
        return values.ifEmpty { listOf("") }.map { contact.name.trim() + "\n" + it }
    }
}
