/*
 * Contact record stored in the archive as a compact JSON array of name, phone list and email list,
 * encoded to UTF-8 bytes and decoded back by position. It also picks a display label and answers
 * case-insensitive search queries.
 */
package com.elmeren.generator.data

import org.json.JSONArray

data class ArchivedContact( val name: String, val phones: List<String>, val emails: List<String> ) {
    /**
     * Falls back from a blank name to the first phone, then the first email, then a fixed
     * placeholder text.
     */
    val label: String get() = name.ifBlank { phones.firstOrNull() ?: emails.firstOrNull() ?: "未命名联系人" }

    fun encode(): ByteArray = JSONArray()
        .put(name)
        .put(JSONArray(phones))
        .put(JSONArray(emails))
        .toString()
        .toByteArray(Charsets.UTF_8)

    /**
     * An empty query matches every contact, since any string contains it; an all-digit query is
     * also checked against contactPhoneKey of each phone.
     */
    fun matches(query: String): Boolean = name.contains(query, true) ||
        phones.any { it.contains(query, true) || query.all(Char::isDigit) && contactPhoneKey(it).contains(query) } ||
        emails.any { it.contains(query, true) }

    companion object {
        fun decode(bytes: ByteArray): ArchivedContact {
            val root = JSONArray(String(bytes, Charsets.UTF_8))
            // Reused for both string lists, reading index 1 for phones and index 2 for emails.
            fun phones(index: Int) = root.getJSONArray(index).let { array ->
                List(array.length(), array::getString)
            }
            return ArchivedContact(root.getString(0), phones(1), phones(2))
        }
    }
}
