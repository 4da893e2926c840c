/*
 * Each edit is stored in smsCode as digits only, at most six: "12a34567" becomes "123456".
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SmsCodeInputHandler(
    private val smsCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        smsCode.value = value.filter { it in '0'..'9' }.take(6)
    }
}
