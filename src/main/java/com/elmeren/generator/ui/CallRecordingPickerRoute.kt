/*
 * Shows the recording picker as a navigation destination. The picker starts from the recording
 * choice held in a draft view model that belongs to the call-generation back stack entry, and each
 * change it reports is written back into that draft.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.navigation.BottomNavItem
import com.elmeren.generator.ui.screens.CallGenerationDraft
import com.elmeren.generator.ui.screens.CallRecordingPicker

class CallRecordingPickerRoute(
    private val navController: NavHostController,
    private val callVisible: State<Boolean>
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // While callVisible is false nothing is composed, so this destination renders an empty
        // body.
        if (!callVisible.value) return
        // The draft view model is scoped to the call-generation destination so both screens share it.
        val entry = remember(navController) {
            // getBackStackEntry throws if the call-generation route is not on the back stack, so
            // the picker must be opened from there.
            navController.getBackStackEntry(BottomNavItem.CallGenerate.route)
        }
        val draft = remember(entry) {
            // Keyed on the entry so the provider lookup is not repeated on every recomposition.
            ViewModelProvider(entry)[CallGenerationDraft::class.java]
        }
        CallRecordingPicker(
            initialSelection = draft.recordingSelection.value,
            onBack = CallRecordingPickerBack(navController),
            onSelectionChanged = RecordingSelectionSetter(draft)
        )
    }
}
