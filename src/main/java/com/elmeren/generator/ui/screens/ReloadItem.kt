/*
 * Shows a retry button in the contact list after a failed load. Tapping it raises the shared
 * reload counter by one.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// The generated-contacts list's retry label after a failed load.
private val reloadButtonLabel: @Composable RowScope.() -> Unit = { Text("加载失败，点击重试") }

@Composable
private fun LazyItemScope.ReloadItem(reload: MutableIntState) {
  // Only the change matters: each tap gives reload a new value, so anything reading it sees a
  // fresh request, e.g. 2 becomes 3.
  TextButton(
    onClick = { reload.intValue = reload.intValue + 1 },
    content = reloadButtonLabel,
  )
}
