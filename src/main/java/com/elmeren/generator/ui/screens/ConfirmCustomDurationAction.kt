package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConfirmCustomDurationAction(
    private val durationUseSecDelegate: MutableState<Boolean>,
    private val durationUseMinDelegate: MutableState<Boolean>,
    private val durationUseHourDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String?>,
    private val durationOptionDelegate: MutableIntState,
    private val showCustomDurationSheetDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // With no unit checked, show a message and keep the sheet open without selecting the
        // custom option.
        if (!durationUseSecDelegate.value && !durationUseMinDelegate.value && !durationUseHourDelegate.value) {
            messageDelegate.value = "请至少勾选一个时长单位"
            return
        }
        // Option 3 marks the custom duration as selected, then the sheet closes.
        durationOptionDelegate.intValue = 3
        showCustomDurationSheetDelegate.value = false
    }
}
