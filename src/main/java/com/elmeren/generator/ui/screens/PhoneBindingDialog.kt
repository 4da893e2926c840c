/*
 * Binds a phone number to the account behind `token` in two phases. First, an image captcha must
 * be solved to request an SMS verification. Then the SMS code is verified and the binding is
 * created. The dialog shows either the phone-entry view or the captcha view, depending on whether
 * `captcha` holds a challenge. Every backend call goes through `request`, which shares one `busy`
 * flag and one `errorMessage` across the dialog. After a code is sent, `waitBeforeResending`
 * stores a deadline that `smsRetrySeconds` turns into a countdown.
 */
package com.elmeren.generator.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.ui.components.RefreshableSmsCaptcha
import com.elmeren.generator.ui.components.smsRetrySeconds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * `onBound` is called only after both the verify call and the binding call succeed, inside the
 * same `request` action, and it receives the binding call's JSON response.
 */
@Composable
fun PhoneBindingDialog(
    token: String,
    onDismiss: () -> Unit,
    onBound: (JSONObject) -> Unit
) {
    val scope = rememberCoroutineScope()
    val mobile = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val captcha = remember { mutableStateOf<JSONObject?>(null) }
    val answer = remember { mutableStateOf("") }
    // Set only when the send step succeeds, and cleared whenever the number is edited, so a
    // non-null value always belongs to a code sent in this dialog.
    val verificationId = remember { mutableStateOf<String?>(null) }
    // Records which number `verificationId` was issued for; the bind button requires it to equal
    // the current number.
    val verifiedMobile = remember { mutableStateOf<String?>(null) }
    val testCode = remember { mutableStateOf<String?>(null) }
    // A deadline in `SystemClock.elapsedRealtime` milliseconds; 0 means no countdown.
    val retryAt = remember { mutableStateOf(0L) }
    val retryMobile = remember { mutableStateOf<String?>(null) }
    // The resend countdown only applies to the number the last code was sent to.
    val retrySeconds = smsRetrySeconds(if (mobile.value == retryMobile.value) retryAt.value else 0L)
    // Shared with `request`: while true, every input and button is disabled and outside taps do
    // not dismiss the dialog.
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Snapshot for this composition: non-null selects the captcha view, and the title, body and
    // both buttons branch on it.
    val challenge = captcha.value

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(if (challenge == null) "\u7ed1\u5b9a\u624b\u673a\u53f7" else "\u56fe\u5f62\u9a8c\u8bc1\u7801") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (challenge == null) {
                    // Any edit drops the pending verification and typed code, so a code sent to
                    // one number cannot be bound to another.
                    OutlinedTextField(
                        value = mobile.value,
                        onValueChange = {
                            mobile.value = it
                            verificationId.value = null
                            verifiedMobile.value = null
                            testCode.value = null
                            smsCode.value = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        singleLine = true,
                        label = { Text("\u624b\u673a\u53f7") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone
                        )
                    )
                    // Enabled only for exactly 11 characters with no countdown running for this
                    // number. It only fetches a captcha; the SMS is requested from the captcha
                    // view.
                    TextButton(
                        onClick = { loadCaptcha(captcha, answer, scope, busy, errorMessage) },
                        enabled = !busy.value && mobile.value.length == 11 && retrySeconds == 0
                    ) {
                        Text(if (retrySeconds == 0) "\u83b7\u53d6\u9a8c\u8bc1\u7801" else "${retrySeconds} \u79d2\u540e\u53ef\u91cd\u53d1")
                    }
                    // Input is reduced to digits and capped at 6, the length the bind button
                    // requires.
                    OutlinedTextField(
                        value = smsCode.value,
                        onValueChange = { smsCode.value = it.filter(Char::isDigit).take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        singleLine = true,
                        label = { Text("\u77ed\u4fe1\u9a8c\u8bc1\u7801") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        )
                    )
                    // Appears only when the send response carried a non-empty `test_code`.
                    testCode.value?.let { Text("\u672c\u5730\u6d4b\u8bd5\u9a8c\u8bc1\u7801 $it") }
                } else {
                    val imageBase64 = challenge.getString("image_base64")
                    // Refreshing fetches a new challenge through `loadCaptcha`, which also clears
                    // the typed answer.
                    RefreshableSmsCaptcha(imageBase64, busy.value) {
                        loadCaptcha(captcha, answer, scope, busy, errorMessage)
                    }
                    // Capped at 5 digits, the length the send button requires.
                    OutlinedTextField(
                        value = answer.value,
                        onValueChange = { answer.value = it.filter(Char::isDigit).take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        singleLine = true,
                        label = { Text("\u6570\u5b57\u9a8c\u8bc1\u7801") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        )
                    )
                }
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (challenge == null) {
                // Read during composition, so the click sends the same id that enabled the button.
                val currentVerificationId = verificationId.value
                TextButton(
                    onClick = {
                        request(scope, busy, errorMessage) {
                            // The verify result is ignored; if this call throws, the action stops
                            // before the binding is created and the error is shown.
                            BackendApi.call(
                                "POST",
                                "/phone-bindings/verify",
                                token = token,
                                body = JSONObject()
                                    .put("verification_id", currentVerificationId)
                                    .put("mobile", mobile.value)
                                    .put("sms_code", smsCode.value)
                            )
                            // Creates the binding with no body, relying on the verification just
                            // accepted for this token.
                            val binding = BackendApi.call(
                                "POST", "/phone-bindings", token = token
                            )
                            onBound(binding)
                        }
                    },
                    enabled = !busy.value && currentVerificationId != null &&
                        verifiedMobile.value == mobile.value && smsCode.value.length == 6,
                    content = { Text("\u70b9\u51fb\u7ed1\u5b9a") }
                )
            } else {
                TextButton(
                    onClick = {
                        request(scope, busy, errorMessage) {
                            // Requests the SMS for the current number, sending the challenge id
                            // together with the typed answer.
                            val verification = BackendApi.call(
                                "POST",
                                "/phone-verifications",
                                token = token,
                                body = JSONObject()
                                    .put("mobile", mobile.value)
                                    .put(
                                        "captcha",
                                        JSONObject()
                                            .put("challenge_id", challenge.getString("challenge_id"))
                                            .put("answer", answer.value)
                                    )
                            )
                            // Starts the countdown from the server's value. Example: 60 seconds at
                            // elapsedRealtime 100000 gives retryAt 160000, so the resend stays
                            // locked for that number for 60 seconds.
                            waitBeforeResending(retryMobile, retryAt, mobile.value, verification.getInt("retry_after_seconds"))
                            verificationId.value = verification.getString("verification_id")
                            verifiedMobile.value = mobile.value
                            testCode.value = verification.optString("test_code").takeIf(String::isNotEmpty)
                            // Cleared last, so the view returns to phone entry only after all
                            // verification state is set. On failure, the captcha view stays open
                            // with the error.
                            captcha.value = null
                        }
                    },
                    enabled = !busy.value && answer.value.length == 5,
                    content = { Text("\u53d1\u9001\u9a8c\u8bc1\u7801") }
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (challenge == null) {
                        onDismiss()
                    } else {
                        // Returns from the captcha view to phone entry without closing the dialog.
                        // Any verification already held is kept.
                        captcha.value = null
                        errorMessage.value = null
                    }
                },
                enabled = !busy.value,
                content = { Text(if (challenge == null) "\u53d6\u6d88" else "\u8fd4\u56de") }
            )
        }
    )
}

/**
 * Uses the monotonic elapsed-realtime clock, so wall-clock changes do not shorten or extend the
 * wait. `seconds * 1000L` is computed as a Long.
 */
internal fun waitBeforeResending(
    retryMobile: MutableState<String?>,
    retryAt: MutableState<Long>,
    mobileNumber: String,
    seconds: Int
) {
    retryMobile.value = mobileNumber
    retryAt.value = SystemClock.elapsedRealtime() + seconds * 1000L
}

// Runs one backend action at a time, showing its failure as the error message.
internal fun request(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    action: suspend () -> Unit
) {
    // A call made while another is running is dropped silently. `busy` is set before `launch`, so
    // a second tap in the same frame is blocked as well.
    if (busy.value) return
    busy.value = true
    errorMessage.value = null
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // Cancellation, such as the scope ending when the dialog leaves composition, is
            // rethrown instead of being reported as an error; `finally` still runs.
            throw e
        } catch (e: BackendException) {
            // The backend's message is shown when present; otherwise a fixed fallback text is
            // used.
            errorMessage.value = e.message ?: "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
        } catch (e: Exception) {
            // Any other failure, including JSON errors, gets a single fixed message.
            errorMessage.value = "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        } finally {
            // Runs on success, failure and cancellation, so the dialog never stays locked after an
            // action ends.
            busy.value = false
        }
    }
}

/**
 * Goes through `request`, so it respects `busy`. A successful result switches the dialog to the
 * captcha view, and a failure leaves the current view unchanged.
 */
internal fun loadCaptcha(
    captcha: MutableState<JSONObject?>,
    answer: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    request(scope, busy, errorMessage) {
        // A response that is not a JSON object fails in BackendApi.call and reaches the generic
        // error branch. The answer is cleared so it never carries over to a new image.
        captcha.value = BackendApi.call("POST", "/auth/challenges/image")
        answer.value = ""
    }
}
