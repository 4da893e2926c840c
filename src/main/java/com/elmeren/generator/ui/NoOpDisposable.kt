/*
 * Effect result for disposable effects that need no cleanup.
 */
package com.elmeren.generator.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
