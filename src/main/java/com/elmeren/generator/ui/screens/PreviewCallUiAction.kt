/*
 * Builds a call screen preview from the form, then opens the call UI settings. It picks a contact
 * and packs its name, number, location and call direction into a Bundle. That Bundle is stored
 * under "call_ui_preview" in the call entry's saved state, and only then does it run the open
 * callback.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.MobileNumberRegions

internal class PreviewCallUiAction(
    private val callEntry: NavBackStackEntry,
    private val onOpenCallUiSettings: () -> Unit,
    private val batchModeState: MutableIntState,
    private val batchContactsState: MutableState<List<BatchContact>>,
    private val contactNameState: MutableState<String>,
    private val phoneNumberState: MutableState<String>,
    private val callLocationState: MutableState<String>,
    private val context: Context,
    private val callTypeState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Batch mode 1 uses the first batch contact. An empty list gives null, so the name, number
        // and looked-up location are all written as null.
        val contact = if (batchModeState.intValue == 1) {
            batchContactsState.value.firstOrNull()
        } else {
            BatchContact(contactNameState.value.trim(), phoneNumberState.value.trim())
        }
        callEntry.savedStateHandle.set("call_ui_preview", Bundle().apply {
            putString("name", contact?.name)
            putString("number", contact?.number)
            // A typed location is only used outside batch mode; otherwise it is looked up from the number
            val loc = callLocationState.value.trim().takeIf { batchModeState.intValue == 0 && it.isNotEmpty()
            } ?: contact?.let { MobileNumberRegions.lookup(context, it.number) }
            putString("location", loc)
            // Call type 0 means incoming.
            putBoolean("incoming", callTypeState.intValue == 0)
        })
        onOpenCallUiSettings()
    }
}
