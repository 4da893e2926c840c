/*
 * Hides the permission explanation, then launches the system request for
 * CONTACT_DELETE_PERMISSIONS. The granted-per-permission map goes to the callback the launcher was
 * built with.
 */
package com.elmeren.generator.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class RequestPermissionAction(
  private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  private val explainPermission: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    explainPermission.value = false
    launcher.launch(CONTACT_DELETE_PERMISSIONS)
  }
}
