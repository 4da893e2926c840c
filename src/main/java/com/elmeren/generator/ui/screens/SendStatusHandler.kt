/*
 * Stores each reported send status code in the shared integer state, replacing the previous value.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SendStatusHandler(
    private val sendStatus: MutableIntState
) : (Int) -> Unit {
    override fun invoke(status: Int) {
        sendStatus.intValue = status
    }
}
