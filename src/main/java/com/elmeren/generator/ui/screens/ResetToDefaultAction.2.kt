package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Resets the form to its defaults. */
internal class ResetToDefaultAction(
    private val recipients: GenerationRecipients,
    private val isGeneratingDelegate: MutableState<Boolean>,
    private val modeDelegate: MutableIntState,
    private val intervalTextDelegate: MutableState<String>,
    private val randomIntervalDelegate: MutableState<Boolean>,
    private val intervalUnitDelegate: MutableState<SmsIntervalUnit>,
    private val intervalMinDelegate: MutableIntState,
    private val intervalMaxDelegate: MutableIntState,
    private val showIntervalSheetDelegate: MutableState<Boolean>,
    private val explicitSlotDelegate: MutableState<Int?>,
    private val smsDirectionDelegate: MutableIntState,
    private val smsBodyDelegate: MutableState<String>,
    private val smsTimeOptionDelegate: MutableIntState,
    private val customSmsTimeMsDelegate: MutableLongState,
    private val sendStatusDelegate: MutableIntState,
    private val messageDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Holders, not values, are forwarded, so the reset writes straight into the live form
        // state. Phone number, contact name and progress counters are not handed to it, so this
        // call cannot reset them.
        resetToDefault(
            recipients,
            isGeneratingDelegate,
            modeDelegate,
            intervalTextDelegate,
            randomIntervalDelegate,
            intervalUnitDelegate,
            intervalMinDelegate,
            intervalMaxDelegate,
            showIntervalSheetDelegate,
            explicitSlotDelegate,
            smsDirectionDelegate,
            smsBodyDelegate,
            smsTimeOptionDelegate,
            customSmsTimeMsDelegate,
            sendStatusDelegate,
            messageDelegate,
        )
    }
}
