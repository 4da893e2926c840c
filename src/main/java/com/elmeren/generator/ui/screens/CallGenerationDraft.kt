/*
 * Keeps call generation settings and resume flags as observable Compose states in a ViewModel,
 * which is retained beyond a single composition. Screens read and write the fields directly, and
 * any change to a state value notifies its readers. No method here checks ranges or the order
 * between paired minimum and maximum values.
 */
package com.elmeren.generator.ui.screens

import android.os.Bundle
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/**
 * Holds the partially edited call generation configuration and the generation resume flags.
 */
class CallGenerationDraft : ViewModel() {
    val callType = mutableIntStateOf(0)
    val batchMode = mutableIntStateOf(0)                // 0=单条 1=批量
    val answered = mutableIntStateOf(0)                 // 0=已接听 1=未接听
    val simulateCallUi = mutableIntStateOf(1)
    val remindIncoming = mutableIntStateOf(0)
    val simulateRing = mutableIntStateOf(0)
    val simulateVibrate = mutableIntStateOf(0)         // 模拟时震动
    val repeatCount = mutableIntStateOf(0)             // 0 = 不重复
    val repeatGapMinutes = mutableIntStateOf(1)
    val batchGap = mutableIntStateOf(0)                          // 单位数值，0=不间隔
    /**
     * Each CallGapUnit carries its seconds per unit, so a count of 2 with MINUTES converts to 2 ×
     * 60 = 120 seconds.
     */
    val gapUnit = mutableStateOf(CallGapUnit.SECONDS)
    /**
     * Defaults give a 10 to 60 range, and nothing here enforces gapMin ≤ gapMax.
     */
    val gapMin = mutableIntStateOf(10)                           // 最小间隔
    val gapMax = mutableIntStateOf(60)                           // 最大间隔

    val callLocation = mutableStateOf("")
    val callTimeOption = mutableIntStateOf(0)
    /**
     * Kept as a Long state because millisecond timestamps exceed the Int range.
     */
    val customCallTimeMs = mutableLongStateOf(-1L)
    val manualSimChoice = mutableStateOf(false)
    val simCard = mutableIntStateOf(0)
    val durationOption = mutableIntStateOf(0)
    /**
     * Three independent unit toggles, and only seconds starts enabled.
     */
    val durationUseSec = mutableStateOf(true)      // 秒：默认选中
    val durationUseMin = mutableStateOf(false)
    val durationUseHour = mutableStateOf(false)
    /**
     * Min/max pairs per unit default to 10–60 seconds, 0–10 minutes and 0–1 hour, with no min ≤
     * max check.
     */
    val durationSecMin = mutableIntStateOf(10)
    val durationSecMax = mutableIntStateOf(60)
    val durationMinMin = mutableIntStateOf(0)
    val durationMinMax = mutableIntStateOf(10)
    val durationHourMin = mutableIntStateOf(0)
    val durationHourMax = mutableIntStateOf(1)
    // 0=秒  1=分钟  2=小时
    val durationPickerTab = mutableIntStateOf(0)

    // Resume flags.
    val continueAfterPhonePermission = mutableStateOf(false)
    val resumeGeneration = mutableStateOf(false)
    /**
     * Both counters start at 0, and they are kept separately from requestedCalls.
     */
    val writtenCalls = mutableIntStateOf(0)
    val requestedCalls = mutableIntStateOf(0)
    val showGenerationSuccess = mutableStateOf(false)
    val simulationUnavailable = mutableStateOf(false)
    val pendingSimulationId = mutableStateOf<String?>(null)
    /**
     * Changing the held Bundle in place keeps the same reference, so readers are only notified
     * when a new Bundle is assigned.
     */
    val recordingSelection = mutableStateOf(Bundle())
}
