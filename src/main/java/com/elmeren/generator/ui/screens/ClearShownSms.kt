/*
 * Callable object that hides the shown backup message by setting its state to null.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.BackupSms

internal class ClearShownSms(
    private val shownSms: MutableState<BackupSms?>,
) : () -> Unit {
    override fun invoke() {
        shownSms.value = null
    }
}
