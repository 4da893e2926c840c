/*
 * Dismiss callback that always passes false with its one state holder to setShowAuditNotice.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

/** Hides the audit notice. */
internal class ShowAuditNoticeDismissAction(
    private val showAuditNoticeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowAuditNotice(showAuditNoticeState, false)
    }
}
