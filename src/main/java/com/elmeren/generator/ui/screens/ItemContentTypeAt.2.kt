package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactArchiveRow

internal class ItemContentTypeAt(private val contentType: (ContactArchiveRow) -> Any?, private val items: List<ContactArchiveRow>) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt: the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
