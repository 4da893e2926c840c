/*
 * Lazy-list item that shows ArchiveProgress for the held count pair while the remaining messages
 * still load.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ArchiveProgressItem(private val count: Pair<Int, Int>) {
    @Composable
    fun LazyItemScope.Content() {
        ArchiveProgress(count, "正在准备其余短信，可先浏览已加载记录")
    }
}
