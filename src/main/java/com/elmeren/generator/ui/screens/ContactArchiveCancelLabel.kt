/*
 * Row-scoped "取消" (cancel) text, shaped to fit a button's content slot.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val contactArchiveCancelLabel: @Composable RowScope.() -> Unit = {
  Text(
      "取消"
  )
}
