/*
 * Handles the cancel or back button: with no challenge it calls onDismiss, otherwise it only
 * clears the captcha and error message.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CancelOrBackAction(
    private val challenge: JSONObject?,
    private val onDismiss: () -> Unit,
    private val captcha: MutableState<JSONObject?>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (challenge == null) onDismiss() else { captcha.value = null; errorMessage.value = null }
    }
}
