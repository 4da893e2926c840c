/*
 * Draws the SMS generation rules screen as a navigation destination: invoking an instance from a
 * route shows nothing while the flag is false, otherwise the legal text from a bundled asset.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.R
import com.elmeren.generator.ui.screens.LegalDocumentScreen

internal class SmsGenerationRulesRoute(
    private val smsVisible: State<Boolean>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State here makes this composition recompose when the flag changes.
        if (!smsVisible.value) return
        val title = stringResource(R.string.sms_generation_rules_title)
        // Back pops the current entry off the back stack.
        LegalDocumentScreen(
            title = title,
            assetFileName = "sms_generation_rules.txt",
            onBack = { navController.popBackStack() }
        )
    }
}
