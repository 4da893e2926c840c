/*
 * Emits one Text with a fixed string, and it can be called only where a RowScope receiver is
 * present.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.callRecordingPickerAuthText() = Text("\u6388\u6743\u540E\u4F7F\u7528\u8FD9\u6BB5\u5F55\u97F3")
