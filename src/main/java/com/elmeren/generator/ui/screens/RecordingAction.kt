package com.elmeren.generator.ui.screens

/**
 * Private at top level, so only this file can refer to these actions.
 */
internal enum class RecordingAction {
    PICK_FILE,
    RECORD,
    KEEP_SELECTION,
}
