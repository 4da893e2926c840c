/*
 * Emits one Text with a fixed string; its RowScope receiver lets it sit inside button or Row
 * content.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.callRecordingPickerFileText() = Text("\u4ECE\u6587\u4EF6\u9009\u62E9")
