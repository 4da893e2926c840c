/*
 * No-argument callback that always passes true with its one state holder to setShowBatchSources.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

/** Shows the batch recipient sources. */
internal class ShowBatchSourcesAction(
    private val showBatchSourcesState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowBatchSources(showBatchSourcesState, true)
    }
}
