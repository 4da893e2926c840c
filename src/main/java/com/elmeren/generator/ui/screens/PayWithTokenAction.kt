/*
 * Wraps a payment attempt as a no-argument callback, holding the same captured values as
 * PayAction. When invoked, it forwards them to pay with an extra trailing argument set to true.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PayWithTokenAction(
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
        // That final true is the only difference from PayAction's call. The shared MutableState
        // holders are passed as-is, so pay's updates reach the screen.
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
            requestKey,
            true
        )
    }
}
