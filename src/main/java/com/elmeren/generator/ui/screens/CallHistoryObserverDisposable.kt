/*
 * Tears down call history watching for a Compose disposable effect; dispose also detaches the
 * lifecycle event observer every time.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class CallHistoryObserverDisposable(
    private val registered: Boolean,
    private val context: Context,
    private val observer: ContentObserver,
    private val lifecycle: Lifecycle,
    private val events: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregister only when the registered flag says registration happened earlier.
        if (registered) context.contentResolver.unregisterContentObserver(observer)
        lifecycle.removeObserver(events)
    }
}
