/*
 * Hides the guest consent prompt by clearing its visibility flag, leaving agreement unchanged.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissGuestConsentAction(
    private val showGuestConsent: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGuestConsent.value = false
    }
}
