/*
 * Row-scoped "完成" (done) text, shaped to fit a button's content slot.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val contactArchiveDoneLabel: @Composable RowScope.() -> Unit = {
  Text(
      "完成"
  )
}
