/*
 * Cleans typed input before storing it in the answer state, keeping only digits.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class DigitsOnlyCodeFilter(
    private val answer: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Example: "a12 34567" keeps 1234567, and then only the first five, 12345.
        answer.value = input.filter(Char::isDigit).take(5)
    }
}
