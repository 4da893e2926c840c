package com.elmeren.generator.ui

import androidx.compose.runtime.MutableIntState

internal class LoginSuccessCallback(
        private val finishStartup: () -> Unit,
        private val sessionVersion: MutableIntState,
) : () -> Unit {
    /**
     * Passes the login success to the app's navigation handler.
     */
    override fun invoke() {
        onLoginSuccess(finishStartup, sessionVersion)
    }
}

/**
 * Bumping sessionVersion rebuilds the navigation, which then starts on the first tab, as a session
 * exists.
 */
internal fun onLoginSuccess(finishStartup: () -> Unit, sessionVersion: MutableIntState) {
    finishStartup()
    sessionVersion.intValue++
}
