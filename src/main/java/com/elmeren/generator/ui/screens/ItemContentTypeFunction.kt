/*
 * Adapts a per-backup content-type selector into an index-based one by looking up items.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactBackup

private class ItemContentTypeFunction(
    private val contentType: (ContactBackup) -> Any?,
    private val items: List<ContactBackup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
