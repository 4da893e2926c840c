/*
 * Caption giving the number of shown rows and the number of selected contacts.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.ShownCountText(
    shown: List<ContactArchiveRow>,
    selected: MutableState<Set<String>>
) {
    // The selected set is counted in full rather than against shown, so its size can exceed the
    // shown count.
    Text(
        "显示 ${shown.size} 位 · 已选 ${selected.value.size} 位",
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
}
