package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SmsTimeOptionHandler(
    private val smsTimeOption: MutableIntState,
    private val showCustomTimeSheet: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(option: Int) {
        // Every choice is stored first, including option 3, which then opens the sheet.
        smsTimeOption.intValue = option
        // Option 3 is the custom time, which opens its own sheet
        if (option == 3) {
            showCustomTimeSheet.value = true
        }
    }
}
