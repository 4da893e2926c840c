/*
 * Turns a picked list index into an explicit SIM choice and checks whether that choice needs the
 * SIM-account permission.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.CallSimAccounts

internal class SimSlotSelectionHandler(
    private val context: Context,
    private val isGenerating: MutableState<Boolean>,
    private val slots: MutableState<List<Int>>,
    private val explicitSlot: MutableState<Int?>,
    private val showSimExplanation: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Picks are ignored while generation runs.
        if (!isGenerating.value) {
            // Entry 0 is placed ahead of the SIM slots; any other choice needs the SIM permission
            explicitSlot.value = buildList { add(0); addAll(slots.value) }[index]
            if (explicitSlot.value == 0) {
                return
            } else {
                // The chosen slot stays set even without permission; only the explanation is
                // shown.
                if (!CallSimAccounts.hasPermission(context)) {
                    showSimExplanation.value = true
                }
            }
        }
    }
}
