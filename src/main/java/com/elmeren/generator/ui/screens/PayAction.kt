/*
 * Wraps one payment attempt as a no-argument callback that a button can hold. It captures the
 * token, chosen plan, payment method, coroutine scope, callback and shared states, then forwards
 * them to pay when invoked.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PayAction(
    private val activeToken: String,
    private val context: Context,
    private val selectedPlan: MembershipPlan,
    private val selectedPaymentMethod: String,
    private val scope: CoroutineScope,
    private val paymentBusy: MutableState<Boolean>,
    private val lastOrderId: MutableState<String?>,
    private val paymentChannels: MutableState<Set<String>>,
    private val onMembershipChanged: () -> Unit,
    private val requestKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The same MutableState objects go to pay, so any writes it makes reach their readers.
        // Unlike PayWithTokenAction, no trailing true argument is passed.
        pay(
            activeToken,
            context,
            selectedPlan,
            selectedPaymentMethod,
            scope,
            paymentBusy,
            lastOrderId,
            paymentChannels,
            onMembershipChanged,
            requestKey
        )
    }
}
