/*
 * Navigates to the "call_audio" route on the given NavController each time it runs.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavController

internal class NavigateToCallAudioAction(private val navController: NavController) : () -> Unit {
    override fun invoke() { navController.navigate("call_audio") }
}
