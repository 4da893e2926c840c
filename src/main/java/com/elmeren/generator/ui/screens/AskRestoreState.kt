/*
 * Creates a new state flag for the overwrite-restore confirmation dialog; each call starts it
 * hidden (false).
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 「是否显示覆盖恢复确认对话框」旗标状态的初始值工厂。 */
object AskRestoreState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
