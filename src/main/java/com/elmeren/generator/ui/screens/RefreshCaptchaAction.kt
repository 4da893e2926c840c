/*
 * Wraps loadCaptcha as a no-argument callback that keeps the captcha, answer, scope, busy flag and
 * error state, so a click re-runs the load with that shared state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class RefreshCaptchaAction(
    private val captcha: MutableState<JSONObject?>,
    private val answer: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        loadCaptcha(captcha, answer, scope, busy, errorMessage)
    }
}
