package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Call time presets 0 to 2 are now, in 10 seconds and in 1 minute; option 3 is the custom time. */
internal val CALL_TIME_OPTIONS = listOf("现在", "10秒后", "1分钟后", "自定义")

/** Seconds from the moment of generation to the first call of a preset time option. */
internal fun presetCallDelaySeconds(option: Int): Int = when (option) {
    1 -> 10
    2 -> 60
    else -> 0
}

/**
 * Seconds between the end of one call and the start of the next. A single number waits
 * repeatGapMinutes between its repeats. A batch waits batchGap units of gapUnit, none for option 0,
 * and with option 3, the custom interval, a random whole number of units from gapMin to gapMax.
 */
internal fun nextCallGapSeconds(
    batchMode: MutableIntState,
    repeatGapMinutes: MutableIntState,
    batchGap: MutableIntState,
    gapMin: MutableIntState,
    gapMax: MutableIntState,
    gapUnit: MutableState<CallGapUnit>,
): Int = when {
    batchMode.intValue == 0 -> repeatGapMinutes.intValue * 60
    batchGap.intValue == 3 -> (gapMin.intValue..gapMax.intValue).random() * gapUnit.value.seconds
    else -> batchGap.intValue * gapUnit.value.seconds
}

/**
 * Adds up the enabled parts, each drawn from an inclusive range. For example, 1 h, 3 min and 20 s
 * give 3800 seconds. With no part enabled, the duration is 0.
 */
internal fun randomCustomCallDurationSeconds(
    useHour: Boolean,
    useMin: Boolean,
    useSec: Boolean,
    hourMin: Int,
    hourMax: Int,
    minMin: Int,
    minMax: Int,
    secMin: Int,
    secMax: Int,
): Int {
    var seconds = 0
    if (useHour) seconds += (hourMin..hourMax).random() * 3600
    if (useMin) seconds += (minMin..minMax).random() * 60
    if (useSec) seconds += (secMin..secMax).random()
    return seconds
}
