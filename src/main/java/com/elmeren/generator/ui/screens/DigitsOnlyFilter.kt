/*
 * Keeps only the digits of typed text and stores at most five in the shared interval state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class DigitsOnlyFilter(
    private val intervalText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // For example, "a12b3456789" is stored as "12345".
        intervalText.value = text.filter(Char::isDigit).take(n = 5)
    }
}
