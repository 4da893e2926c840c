package com.elmeren.generator.ui.screens

/** 空操作回调 */
private object NoOpAction : () -> Unit {
    /**
     * Does nothing; fills slots that require a callback.
     */
    override fun invoke() {}
}
