/*
 * Click handler that sets the restore confirmation flag to true only when
 * redirectIfMembershipBindingRequired returns false for this context and navigator.
 */
package com.elmeren.generator.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.elmeren.generator.ui.components.redirectIfMembershipBindingRequired

internal class RestoreConfirmClick(
    private val context: Context,
    private val nav: NavController,
    private val restoreConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!redirectIfMembershipBindingRequired(context, nav)) {
            restoreConfirm.value = true
        }
    }
}
