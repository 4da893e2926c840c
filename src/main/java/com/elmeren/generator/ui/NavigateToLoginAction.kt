package com.elmeren.generator.ui

import androidx.compose.runtime.MutableIntState

class NavigateToLoginAction(
    private val finishStartup: () -> Unit,
    private val sessionVersion: MutableIntState
) : () -> Unit {
    /**
     * Forwards to appNavigationNavigateToLogin with the captured startup callback and session
     * counter.
     */
    override fun invoke() {
        appNavigationNavigateToLogin(finishStartup, sessionVersion)
    }
}
