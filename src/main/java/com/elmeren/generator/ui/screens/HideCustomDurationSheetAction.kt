package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Only hides the sheet. The selected duration option is left unchanged.
 */
internal class HideCustomDurationSheetAction(private val showCustomDurationSheetDelegate: MutableState<Boolean>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { showCustomDurationSheetDelegate.value = false }
}
