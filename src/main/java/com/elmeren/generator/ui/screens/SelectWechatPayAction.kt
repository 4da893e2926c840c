/*
 * Marks WeChat Pay as picked by writing the literal "wechat" into the shared payment-method state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectWechatPayAction(
    private val pickedPaymentMethod: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        pickedPaymentMethod.value = "wechat"
    }
}
