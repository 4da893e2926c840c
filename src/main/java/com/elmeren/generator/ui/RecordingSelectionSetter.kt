/*
 * Stores the picker's result Bundle in the draft, replacing any earlier selection.
 */
package com.elmeren.generator.ui

import android.os.Bundle
import com.elmeren.generator.ui.screens.CallGenerationDraft

class RecordingSelectionSetter(
    private val draft: CallGenerationDraft
) : (Bundle) -> Unit {
    override fun invoke(result: Bundle) {
        draft.recordingSelection.value = result
    }
}
