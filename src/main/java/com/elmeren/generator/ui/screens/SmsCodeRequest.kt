/*
 * Sends the sign-in SMS request by posting the mobile, the captcha challenge id and the typed
 * answer. On success it stores the returned verification id and mobile, records the resend wait,
 * clears the captcha and shows a message. On a rate-limit failure that carries a delay, it records
 * the wait and drops the captcha before rethrowing.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import org.json.JSONObject

internal class SmsCodeRequest(
    private val mobile: String,
    private val activeCaptcha: JSONObject,
    private val answer: MutableState<String>,
    private val retryMobile: MutableState<String?>,
    private val retryAt: MutableState<Long>,
    private val captcha: MutableState<JSONObject?>,
    private val verificationId: MutableState<String?>,
    private val verificationMobile: MutableState<String?>,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        val response = try {
            val request = JSONObject()
                .put("mobile", mobile)
                .put("challenge_id", activeCaptcha.getString("challenge_id"))
                .put("challenge_answer", answer.value)
                .put("purpose", "sign_in")
            BackendApi.call("POST", "/auth/challenges/sms", request)
        } catch (exception: BackendException) {
            // Only a 429 with retryAfterSeconds, for example 60, starts the wait and clears the
            // captcha. Other failures leave all state unchanged.
            if (exception.status == 429 && exception.retryAfterSeconds != null) {
                waitBeforeResending(retryMobile, retryAt, mobile, exception.retryAfterSeconds)
                captcha.value = null
            }
            // The exception is always rethrown, so the success steps below never run after a
            // failed call.
            throw exception
        }
        verificationId.value = response.getString("verification_id")
        verificationMobile.value = mobile
        // retry_after is required here, because getInt throws if the response lacks it.
        waitBeforeResending(retryMobile, retryAt, mobile, response.getInt("retry_after"))
        captcha.value = null
        // Where no SMS is sent, the service returns the code itself; it is shown so sign-in can go on.
        val developmentCode = response.optString("development_code")
        showMessage(context, if (developmentCode.isBlank()) "验证码已发送" else "验证码已发送，本地测试验证码 $developmentCode")
    }
}
