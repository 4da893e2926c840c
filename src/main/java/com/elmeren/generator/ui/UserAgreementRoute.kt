/*
 * Shows the user agreement by giving LegalDocumentScreen a fixed title and the asset
 * user_agreement.txt, and back pops the stack.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elmeren.generator.ui.screens.LegalDocumentScreen

internal class UserAgreementRoute(private val navController: NavHostController) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LegalDocumentScreen(title = "用户许可", assetFileName = "user_agreement.txt", onBack = { navController.popBackStack() })
    }
}
