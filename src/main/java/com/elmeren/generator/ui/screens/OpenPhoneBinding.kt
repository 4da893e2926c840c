/*
 * Callable that opens the phone-binding view by setting its shared Compose flag to true.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenPhoneBinding(
    private val showPhoneBinding: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPhoneBinding.value = true
    }
}
