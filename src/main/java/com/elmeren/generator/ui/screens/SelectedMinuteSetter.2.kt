package com.elmeren.generator.ui.screens

/**
 * Forwards the picked minute; seconds are zeroed later on confirm.
 */
private class SelectedMinuteSetter(
    private val setSelectedMinute: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(m: Int) = setSelectedMinute(m)
}
