/*
 * Handles acceptance of the guest consent prompt. It hides the prompt, records agreement, and then
 * passes the shared sign-in states to retryGuestSignIn, so the guest attempt runs again with
 * consent given.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class GuestConsentAcceptedAction(
    private val showGuestConsent: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val onLoginSuccess: () -> Unit,
    private val scope: CoroutineScope,
    private val captcha: MutableState<JSONObject?>,
    private val verificationId: MutableState<String?>,
    private val verificationMobile: MutableState<String?>,
    private val retryAt: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        showGuestConsent.value = false
        // Agreement is set before the retry call, so the state object handed to retryGuestSignIn
        // already holds true.
        agreed.value = true
        // The arguments are positional, and several share a type, so swapping two of them would
        // still compile.
        retryGuestSignIn(
            context,
            busy,
            onLoginSuccess,
            scope,
            agreed,
            captcha,
            verificationId,
            verificationMobile,
            retryAt
        )
    }
}
