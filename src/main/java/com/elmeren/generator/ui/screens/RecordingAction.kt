package com.elmeren.generator.ui.screens

/**
 * What the recording picker was asked to do; it is kept as the pending action while a permission
 * it needs is asked for.
 */
internal enum class RecordingAction {
    PICK_FILE,
    RECORD,
    KEEP_SELECTION,
}
