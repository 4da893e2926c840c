package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.elmeren.generator.ui.components.PermissionPurpose

/** 当前待申请的权限用途状态的初始值工厂。与 [AskRestoreState]/[SearchState] 同理。 */
object PermissionPurposeState : () -> MutableState<PermissionPurpose?> {
    /**
     * Starts null, so no permission request is pending when the screen opens.
     */
    override fun invoke(): MutableState<PermissionPurpose?> = mutableStateOf<PermissionPurpose?>(null)
}
