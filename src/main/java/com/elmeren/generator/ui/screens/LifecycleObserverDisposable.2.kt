package com.elmeren.generator.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** [DisposableEffect] result for lifecycle observer registration. */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change; without it the observer
        // would keep getting lifecycle events after the screen is gone.
        lifecycle.removeObserver(observer)
    }
}
