/*
 * Produces a random call duration in seconds and chooses its source from the duration option state
 * each time it runs. In custom mode it passes the hour, minute and second toggles and their
 * min/max bounds to randomCustomCallDurationSeconds. Every other option uses the fixed minSec to
 * maxSec range through CallLogHelper.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elmeren.generator.data.CallLogHelper

internal class RandomCallDurationProvider(
    private val minSec: Int,
    private val maxSec: Int,
    private val durationOption: MutableIntState,
    private val durationUseHour: MutableState<Boolean>,
    private val durationUseMin: MutableState<Boolean>,
    private val durationUseSec: MutableState<Boolean>,
    private val durationHourMin: MutableIntState,
    private val durationHourMax: MutableIntState,
    private val durationMinMin: MutableIntState,
    private val durationMinMax: MutableIntState,
    private val durationSecMin: MutableIntState,
    private val durationSecMax: MutableIntState,
) : () -> Int {
    override fun invoke(): Int {
        // Option 3 is the custom hour/minute/second duration range.
        return if (durationOption.intValue == 3) {
            // All nine states are read when the provider runs, not when it is built, so edits to
            // the toggles or bounds apply to the next generated duration.
            randomCustomCallDurationSeconds(
                durationUseHour.value,
                durationUseMin.value,
                durationUseSec.value,
                durationHourMin.intValue,
                durationHourMax.intValue,
                durationMinMin.intValue,
                durationMinMax.intValue,
                durationSecMin.intValue,
                durationSecMax.intValue,
            )
        } else {
            // minSec and maxSec are fixed at construction, so a different preset range needs a new
            // provider instance.
            CallLogHelper.getRandomDurationInRange(minSec, maxSec)
        }
    }
}
