/*
 * Maps a lazy-list index to the content type of that index's item.
 */
package com.elmeren.generator.ui.screens

internal class HistoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
