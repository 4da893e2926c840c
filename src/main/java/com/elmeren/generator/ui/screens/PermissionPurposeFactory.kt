/*
 * Creates a new Compose state for an optional PermissionPurpose, starting at null, each time this
 * object is invoked.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.elmeren.generator.ui.components.PermissionPurpose

private object PermissionPurposeFactory : () -> MutableState<PermissionPurpose?> {
    override fun invoke(): MutableState<PermissionPurpose?> = mutableStateOf(null)
}
