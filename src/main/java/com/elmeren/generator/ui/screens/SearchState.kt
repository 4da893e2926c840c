/*
 * Creates a new search keyword state holder on each call, starting empty.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 搜索关键字状态的初始值工厂。
 */
object SearchState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
