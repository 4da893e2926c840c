/*
 * Each edit is stored in the answer state as digits only, at most five: "12a3456" becomes "12345".
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class AnswerInputHandler(
    private val answer: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        answer.value = value.filter { it in '0'..'9' }.take(5)
    }
}
