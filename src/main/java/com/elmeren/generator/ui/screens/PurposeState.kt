/*
 * Factory for a fresh nullable permission purpose state that starts at null; the cast makes the
 * state type nullable.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.elmeren.generator.ui.components.PermissionPurpose

private object PurposeState : () -> MutableState<PermissionPurpose?> {
    override fun invoke() = mutableStateOf(null as PermissionPurpose?)
}
