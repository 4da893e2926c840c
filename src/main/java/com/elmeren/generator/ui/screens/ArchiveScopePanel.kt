/*
 * Places the archive scope facts inside a ContactPanel as one lazy-list item.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val archiveScopePanel: @Composable LazyItemScope.() -> Unit = {
  ContactPanel(
      content = archiveScopeFacts
  )
}
