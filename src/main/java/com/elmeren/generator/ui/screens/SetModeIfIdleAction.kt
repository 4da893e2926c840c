/*
 * Gates a mode change on the generation flag, as an (Int) -> Unit callback.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Changes the SMS mode unless generation is running. */
internal class SetModeIfIdleAction(
    private val isGeneratingState: MutableState<Boolean>,
    private val modeState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // While generating, the value is dropped, not queued.
        if (!isGenerating(isGeneratingState)) {
            setMode(modeState, value)
        }
    }
}
