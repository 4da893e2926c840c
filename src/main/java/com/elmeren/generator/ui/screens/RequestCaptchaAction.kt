/*
 * Wraps requestCaptcha as a no-argument callback that holds every shared sign-in state it needs. A
 * UI element can then trigger a new captcha fetch without passing those states itself.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RequestCaptchaAction(
    private val captcha: MutableState<JSONObject?>,
    private val answer: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>,
    private val context: Context,
    private val verificationId: MutableState<String?>,
    private val verificationMobile: MutableState<String?>,
    private val retryAt: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // The order must match requestCaptcha's parameters. The busy/agreed and
        // verificationId/verificationMobile pairs share types, so a swap would compile silently.
        requestCaptcha(
            captcha,
            answer,
            scope,
            busy,
            agreed,
            context,
            verificationId,
            verificationMobile,
            retryAt
        )
    }
}
