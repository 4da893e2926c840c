/*
 * Callback that empties the search text by passing an empty string to setQueryText.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearch(private val search: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setQueryText(search, "")
    }
}
