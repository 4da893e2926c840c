/*
 * Submits the phone binding by posting the mobile number, the given verification id and the
 * entered SMS code inside the request helper, then passes the backend's JSON response to onBound.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.BackendApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class SubmitBindingAction(
    private val verification: String,
    private val token: String?,
    private val onBound: (JSONObject) -> Unit,
    private val mobile: MutableState<String>,
    private val smsCode: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        request(scope, busy, errorMessage) {
            val body = JSONObject()
                .put("mobile", mobile.value)
                .put("verification_id", verification)
                .put("sms_code", smsCode.value)
            // onBound runs only if BackendApi.call returns, and a thrown failure skips it, leaving
            // the error to request.
            onBound(BackendApi.call("POST", "/me/bindings/phone", body, token))
        }
    }
}
