/*
 * Renders a fixed string as a Text, for use as a button's row-scoped content slot.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ButtonLabel(
    private val label: String
) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(text = label)
    }
}
