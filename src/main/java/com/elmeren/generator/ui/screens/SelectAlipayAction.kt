/*
 * Marks Alipay as picked by writing the literal "alipay" into the shared payment-method state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectAlipayAction(
    private val pickedPaymentMethod: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        pickedPaymentMethod.value = "alipay"
    }
}
