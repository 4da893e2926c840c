/*
 * Calls onSummary when canRead is true; otherwise calls onRequest with false.
 */
package com.elmeren.generator.ui.screens

private class SummaryOrRequestAction(
    private val canRead: Boolean,
    private val onSummary: () -> Unit,
    private val onRequest: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() = if (canRead) onSummary() else onRequest(false)
}
