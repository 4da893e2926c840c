/*
 * Shows the personal-information inventory by pointing the shared legal-document screen at a text
 * asset. Back pops the navigation stack.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.LegalDocumentScreen

class LegalInventoryRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The title and asset file name are fixed literals, so renaming the asset means changing
        // this string too.
        LegalDocumentScreen(
            title = "个人信息清单",
            assetFileName = "personal_information_inventory.txt",
            onBack = LegalInventoryPopBack(navController)
        )
    }
}
