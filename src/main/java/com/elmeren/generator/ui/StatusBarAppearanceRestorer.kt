/*
 * Effect cleanup that sets the status bar's light-icon appearance back to the value given at
 * construction.
 */
package com.elmeren.generator.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class StatusBarAppearanceRestorer(
        private val controller: WindowInsetsControllerCompat,
        private val previousAppearance: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        controller.isAppearanceLightStatusBars = previousAppearance
    }
}
