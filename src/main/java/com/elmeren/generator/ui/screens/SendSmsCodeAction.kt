/*
 * Starts sending an SMS sign-in code. On invoke it reads the current phone number and runs an
 * SmsCodeRequest through the scope's request helper. That helper also receives the busy,
 * agreement, captcha, verification and retry states.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SendSmsCodeAction(
    private val phone: MutableState<String>,
    private val activeCaptcha: JSONObject,
    private val answer: MutableState<String>,
    private val retryMobile: MutableState<String?>,
    private val retryAt: MutableState<Long>,
    private val captcha: MutableState<JSONObject?>,
    private val verificationId: MutableState<String?>,
    private val verificationMobile: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The number is read once here, so later edits change neither the number sent nor the one
        // recorded as verified.
        val mobile = phone.value
        // activeCaptcha is fixed when this action is built, so the challenge id sent is that
        // captcha's, even if the captcha state changes afterwards.
        scope.request(
            busy,
            agreed,
            context,
            captcha,
            verificationId,
            verificationMobile,
            retryAt,
            SmsCodeRequest(
                mobile,
                activeCaptcha,
                answer,
                retryMobile,
                retryAt,
                captcha,
                verificationId,
                verificationMobile,
                context
            )
        )
    }
}
