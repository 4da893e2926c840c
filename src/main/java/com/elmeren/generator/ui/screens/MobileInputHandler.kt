/*
 * Handles edits to the mobile field, cleaning the input and resetting every piece of verification
 * state, so a code from one number never carries over to another.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

private class MobileInputHandler(
    private val mobile: MutableState<String>,
    private val verificationId: MutableState<String?>,
    private val verifiedMobile: MutableState<String?>,
    private val testCode: MutableState<String?>,
    private val smsCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep at most 11 digits; a changed number invalidates any pending verification
        val text = it.filter { c -> c in '0'..'9' }.take(11)
        mobile.value = text
        verificationId.value = null
        verifiedMobile.value = null
        testCode.value = null
        smsCode.value = ""
    }
}
