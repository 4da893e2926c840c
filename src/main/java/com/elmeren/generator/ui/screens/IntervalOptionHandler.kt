/*
 * Maps a selected interval option onto shared state: option 0 turns the random interval off, and
 * other options open the interval sheet.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class IntervalOptionHandler(
    private val isGenerating: MutableState<Boolean>,
    private val randomInterval: MutableState<Boolean>,
    private val showIntervalSheet: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(option: Int) {
        // Selections are ignored entirely while generation is running.
        if (!isGenerating.value) {
            if (option == 0) {
                randomInterval.value = false
            } else {
                // Here randomInterval is left as it is; only the sheet is shown.
                showIntervalSheet.value = true
            }
        }
    }
}
