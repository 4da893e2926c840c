/*
 * Returns the ids of visible reply items whose shown part passes the threshold below. Their keys
 * are "reply:" plus the id, and the prefix is stripped from each id.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class VisibleReplyIds(
    private val listState: LazyListState
) : () -> Set<String> {
    override fun invoke(): Set<String> {
        val layout = listState.layoutInfo
        return layout.visibleItemsInfo
            .mapNotNull { item -> (item.key as? String)?.takeIf { it.startsWith("reply:") } }
            .filter { itemKey ->
                val item = layout.visibleItemsInfo.first { (it.key as? String) == itemKey }
                // A reply counts as seen once a meaningful part of it lies inside the viewport.
                val visible = minOf(layout.viewportEndOffset, item.offset + item.size) -
                    maxOf(layout.viewportStartOffset, item.offset)
                // For example, with a viewport of 0..1000 and a 200 px item at offset 960, only 40
                // px are visible. That is below min(200, 64) = 64, so the item is not counted. A
                // 30 px item lying fully inside the viewport does qualify.
                visible > 0 && visible >= minOf(item.size, 64)
            }
            .map { key -> key.removePrefix("reply:") }
            .toSet()
    }
}
