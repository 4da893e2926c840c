/*
 * Discards the current captcha by setting the shared captcha state to null whenever invoked.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearCaptchaAction(private val captcha: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() {
        captcha.value = null
    }
}
