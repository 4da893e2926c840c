package com.elmeren.generator.ui.screens

/** No-op callback of the contacts-read rationale dialog. */
internal object RationaleDialogDismissAction : () -> Unit {
    /**
     * Changes no state; as an object it is one shared instance that needs no remembering across
     * recompositions.
     */
    override fun invoke() {
    }
}
