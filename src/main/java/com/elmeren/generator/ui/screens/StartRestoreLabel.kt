/*
 * Row-scoped "开始还原" (start restore) text, shaped to fit a button's content slot.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val startRestoreLabel: @Composable RowScope.() -> Unit = {
  Text(
      "开始还原"
  )
}
