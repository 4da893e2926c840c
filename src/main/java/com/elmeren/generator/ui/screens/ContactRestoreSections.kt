/*
 * Turns a contact-restore result into lazy-list content. Each of the restored, existing and failed
 * groups gets a header item followed by one text row per contact. The class implements
 * (LazyListScope) -> Unit, so an instance can be passed wherever such a builder lambda is
 * expected.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.theme.textSecondary

internal class ContactRestoreSections(private val result: ContactRestoreResult) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        listOf(
            "\u5df2\u8fd8\u539f" to result.restored,
            "\u5df2\u5b58\u5728\uff0c\u672a\u91cd\u590d\u5199\u5165" to result.existing,
            "\u672a\u6210\u529f" to result.failed,
        ).forEach { (title, contacts) ->
            lazyListScope.item { ContactRestoreSectionHeader(title, contacts) }
            // A null key makes rows positional, and a null content type puts every row in one
            // reuse pool.
            lazyListScope.items(
                count = contacts.size,
                key = null,
                contentType = { null },
            ) { itemIndex: Int ->
                val contact = contacts[itemIndex]
                // Prefer the first phone number, fall back to the first e-mail address
                val detail = contact.phones.firstOrNull() ?: contact.emails.firstOrNull()
                // For example, label Ann with phone 555 shows "Ann · 555", while a blank detail or
                // one equal to the label shows just the label.
                Text(
                    text = if (!detail.isNullOrBlank() && detail != contact.label) "${contact.label} · $detail" else contact.label,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
