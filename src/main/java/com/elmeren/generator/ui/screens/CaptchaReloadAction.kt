/*
 * Wraps the loadCaptcha call as a no-argument function object, so a UI callback can trigger it
 * with the captcha, answer, scope, busy and error states captured at construction.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CaptchaReloadAction(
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
