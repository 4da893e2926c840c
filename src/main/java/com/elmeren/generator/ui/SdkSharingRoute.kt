/*
 * Shows the SDK sharing list through the shared legal-document screen, loading a fixed text asset.
 * Back pops the navigation stack.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.LegalDocumentScreen

class SdkSharingRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The title and asset name are literals, so the asset file must keep this exact name.
        LegalDocumentScreen(
            title = "SDK 共享清单",
            assetFileName = "sdk_sharing_inventory.txt",
            onBack = SdkSharingPopBack(navController)
        )
    }
}
