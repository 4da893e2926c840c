/*
 * No-argument callback that forwards to clear on its one GenerationRecipients instance.
 */
package com.elmeren.generator.ui.screens

/** Clears the selected recipients. */
internal class ClearRecipientsAction(
    private val recipients: GenerationRecipients,
) : () -> Unit {
    override fun invoke() {
        recipients.clear()
    }
}
