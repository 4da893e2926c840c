/*
 * When invoked, this callback sets the shared preparing-attachments flag back to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPreparingAttachmentsAction(private val preparingAttachments: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { preparingAttachments.value = false }
}
