/*
 * Wraps a no-argument callback as a Boolean handler, ignoring the checked value.
 */
package com.elmeren.generator.ui.screens

internal class ContactRowToggle(private val onToggle: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = onToggle()
}
