/*
 * Cancel action for the confirmation dialog: it clears askRestore, hiding the dialog without
 * starting any restore.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 确认对话框的「取消」按钮 action：仅关闭对话框。
 */
class ContactArchiveDismissAction(
    private val askRestore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        askRestore.value = false
    }
}
