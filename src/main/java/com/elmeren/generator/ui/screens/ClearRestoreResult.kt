/*
 * A callable that discards the shared restore result by setting its state to null.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsRestoreResult

internal class ClearRestoreResult(
    val restoreResult: MutableState<SmsRestoreResult?>,
) : () -> Unit {
    override fun invoke() { restoreResult.value = null }
}
