/*
 * Singleton no-argument function object whose invoke is empty and returns Unit.
 */
package com.elmeren.generator.ui.screens

object CallLogWritePermissionRationaleAction : () -> Unit {
    override fun invoke() {}
}
