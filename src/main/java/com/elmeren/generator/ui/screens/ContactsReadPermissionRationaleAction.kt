/*
 * Singleton no-argument function object; calling invoke performs no action.
 */
package com.elmeren.generator.ui.screens

object ContactsReadPermissionRationaleAction : () -> Unit {
    override fun invoke() {}
}
