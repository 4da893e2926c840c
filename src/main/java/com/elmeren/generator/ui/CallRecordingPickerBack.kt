package com.elmeren.generator.ui

import androidx.navigation.NavHostController

class CallRecordingPickerBack(
    private val navController: NavHostController
) : () -> Unit {
    /**
     * Leaves the recording picker by popping one back stack entry, back to call generation.
     */
    override fun invoke() {
        navController.popBackStack()
    }
}
