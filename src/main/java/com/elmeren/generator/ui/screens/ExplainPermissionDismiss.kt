/*
 * Hides the permission explanation by setting its flag false, without requesting any permission.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

private class ExplainPermissionDismiss(
  private val explainPermission: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { explainPermission.value = false }
}
