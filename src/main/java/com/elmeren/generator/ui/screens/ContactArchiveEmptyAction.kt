/*
 * No-op callback for places that require an action but need none.
 */
package com.elmeren.generator.ui.screens

private object ContactArchiveEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
