/*
 * Adapts setPhoneNumber into a (String) -> Unit callback bound to one phone number state holder.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

/** Phone number field [onValueChange] bridge. */
internal class SetPhoneNumberAction(
    private val phoneNumberState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setPhoneNumber(phoneNumberState, value)
    }
}
