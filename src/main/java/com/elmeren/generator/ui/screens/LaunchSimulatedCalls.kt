package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.elmeren.generator.overlay.SimulatedCall
import com.elmeren.generator.overlay.SimulatedCallOverlayService

/**
 * Hands the future calls to SimulatedCallOverlayService and returns the simulation's id, or null
 * when it could not start. Option 0 of ring and vibrate means on. Each call after the first keeps
 * its planned gap as a delay after the previous call ends, so the screens come one at a time.
 */
internal fun launchSimulatedCalls(
    context: Context,
    simulateRing: MutableIntState,
    simulateVibrate: MutableIntState,
    calls: List<SimulatedCall>,
): String? {
    val ordered = calls.sortedBy { it.timeMillis }
    val planned = ordered.mapIndexed { index, call ->
        if (index == 0) call else call.copy(delayAfterPreviousMillis = call.timeMillis - ordered[index - 1].timeMillis)
    }
    return SimulatedCallOverlayService.start(
        context,
        planned,
        ring = simulateRing.intValue == 0,
        vibrate = simulateVibrate.intValue == 0,
    )
}
