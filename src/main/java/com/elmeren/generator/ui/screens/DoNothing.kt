/*
 * Holds a shared lambda that takes no arguments and has no effect.
 */
package com.elmeren.generator.ui.screens

private val DoNothing: () -> Unit = {}
