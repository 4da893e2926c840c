/*
 * Private singleton function object whose invocation does nothing, returning Unit.
 */
package com.elmeren.generator.ui.screens

private object CallAudioScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
