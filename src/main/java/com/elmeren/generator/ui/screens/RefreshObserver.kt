/*
 * Content observer that turns every change notification into a refresh counter increment,
 * delivered on the given handler. selfChange is ignored.
 */
package com.elmeren.generator.ui.screens

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableIntState

internal class RefreshObserver(
    private val refresh: MutableIntState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        refresh.intValue = refresh.intValue + 1
    }
}
