package com.elmeren.generator.ui

import androidx.compose.runtime.MutableIntState

class NavigateToLoginAction(
    private val finishStartup: () -> Unit,
    private val sessionVersion: MutableIntState
) : () -> Unit {
    /**
     * Forwards to navigateToLogin with the captured startup callback and session
     * counter.
     */
    override fun invoke() {
        navigateToLogin(finishStartup, sessionVersion)
    }
}

/**
 * Bumping sessionVersion recreates the nav controller, start destination, inbox and SMS blocked
 * state; the app then opens on login, as the session is gone.
 */
internal fun navigateToLogin(finishStartup: () -> Unit, sessionVersion: MutableIntState) {
    finishStartup()
    sessionVersion.intValue++
}
