/*
 * Singleton factory: each invoke creates a new Compose MutableState holding a nullable
 * PermissionPurpose, starting as null until a purpose is assigned.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.elmeren.generator.ui.components.PermissionPurpose

object PermissionPurposeState : () -> MutableState<PermissionPurpose?> {
    override fun invoke(): MutableState<PermissionPurpose?> = mutableStateOf<PermissionPurpose?>(null)
}
