/*
 * Holds the SMS generation form state in a ViewModel, so entries survive recomposition and
 * configuration changes. Each field is a Compose state that the screen reads and writes directly.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class SmsGenerationDraft : ViewModel() {
    val mode = mutableIntStateOf(0)
    val intervalText = mutableStateOf("10")
    val randomInterval = mutableStateOf(false)
    val intervalUnit = mutableStateOf(SmsIntervalUnit.SECONDS)
    /**
     * The default range of 0 to 60 matches the SECONDS unit's largest value of 60.
     */
    val intervalMin = mutableIntStateOf(0)
    val intervalMax = mutableIntStateOf(60)

    val explicitSlot = mutableStateOf<Int?>(null)
    val smsDirection = mutableIntStateOf(1)
    val smsBody = mutableStateOf("")
    val smsTimeOption = mutableIntStateOf(0)
    /** -1 means no custom time has been chosen. */
    val customSmsTimeMs = mutableLongStateOf(-1L)
    val sendStatus = mutableIntStateOf(0)

    val recordsWritten = mutableIntStateOf(0)
    val recordsRequested = mutableIntStateOf(0)

    val pendingSmsInsertAfterRole = mutableStateOf(false)
}
