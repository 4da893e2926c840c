/*
 * Requests a binding SMS code by posting the mobile number together with the captcha challenge id
 * and answer, inside the request helper that receives the busy and error state. On success it
 * stores the verification id and the number it belongs to, starts the resend wait, and clears the
 * test code and captcha.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class RequestSmsCodeAction(
    private val challenge: JSONObject,
    private val token: String?,
    private val mobile: MutableState<String>,
    private val answer: MutableState<String>,
    private val retryMobile: MutableState<String?>,
    private val retryAt: MutableState<Long>,
    private val captcha: MutableState<JSONObject?>,
    private val verificationId: MutableState<String?>,
    private val verifiedMobile: MutableState<String?>,
    private val testCode: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        request(scope, busy, errorMessage) {
            // Snapshot the number so the verification and resend timer refer to what was sent,
            // even if the field changes during the call.
            val value = mobile.value
            try {
                val response = BackendApi.call(
                    "POST", "/auth/challenges/sms", JSONObject()
                        .put("mobile", value).put("purpose", "bind")
                        .put("challenge_id", challenge.getString("challenge_id"))
                        .put("challenge_answer", answer.value),
                    token,
                )
                verificationId.value = response.getString("verification_id")
                verifiedMobile.value = value
                // retry_after is the server's delay in seconds for this number.
                waitBeforeResending(retryMobile, retryAt, value, response.getInt("retry_after"))
                testCode.value = null
                captcha.value = null
            } catch (error: BackendException) {
                // When rate limited, honour the server's delay before the next request
                error.retryAfterSeconds?.takeIf { error.status == 429 }?.let {
                    waitBeforeResending(retryMobile, retryAt, value, it)
                    captcha.value = null
                }
                // Rethrown so the failure still leaves the block passed to request.
                throw error
            }
        }
    }
}
