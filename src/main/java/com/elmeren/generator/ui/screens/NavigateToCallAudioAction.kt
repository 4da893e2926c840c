package com.elmeren.generator.ui.screens

import androidx.navigation.NavController
import kotlin.jvm.internal.Lambda

/**
 * Opens the "call_audio" route. The string must match the registered destination.
 */
internal class NavigateToCallAudioAction(private val navController: NavController) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { navController.navigate("call_audio") }
}
