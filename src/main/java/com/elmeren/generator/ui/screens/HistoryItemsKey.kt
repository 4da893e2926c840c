/*
 * Maps a lazy-list index to the key computed from its item.
 */
package com.elmeren.generator.ui.screens

private class HistoryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
