/*
 * Confirms the custom duration sheet, and closes it only when at least one of the seconds, minutes
 * or hours units is ticked.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ConfirmCustomDurationAction(
    private val durationUseSec: MutableState<Boolean>,
    private val durationUseMin: MutableState<Boolean>,
    private val durationUseHour: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val durationOption: MutableIntState,
    private val showCustomDurationSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!durationUseSec.value && !durationUseMin.value && !durationUseHour.value) {
            message.value = "请至少勾选一个时长单位"
            // With no unit ticked, the sheet stays open and the duration option is left unchanged.
            return
        }
        durationOption.intValue = 3
        showCustomDurationSheet.value = false
    }
}
