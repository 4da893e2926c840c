/*
 * Stateless do-nothing action; invoke returns Unit without touching any state.
 */
package com.elmeren.generator.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
