package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactArchiveRow

internal class ItemKeyAt(private val key: (ContactArchiveRow) -> Any, private val items: List<ContactArchiveRow>) : (Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
