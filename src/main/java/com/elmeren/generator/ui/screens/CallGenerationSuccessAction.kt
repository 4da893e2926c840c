/*
 * Singleton no-argument function object; invoking it does nothing and returns Unit.
 */
package com.elmeren.generator.ui.screens

object CallGenerationSuccessAction : () -> Unit {
    override fun invoke() {}
}
