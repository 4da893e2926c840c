/*
 * A factory that returns a fresh Compose state whose permission purpose starts as null. Each call
 * creates a separate holder.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.elmeren.generator.ui.components.PermissionPurpose

private object PermissionState : () -> MutableState<PermissionPurpose?> {
    override fun invoke(): MutableState<PermissionPurpose?> = mutableStateOf(null)
}
