package com.elmeren.generator.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Explains a permission before the system is asked for it: title and reason come from purpose.
 * "继续" calls onConfirm, where the caller asks the system; "取消" or a tap outside calls onDismiss.
 */
@Composable
fun PermissionExplanationDialog(
    purpose: PermissionPurpose,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("继续") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(purpose.title) },
        text = { Text(purpose.explanation) }
    )
}
