/*
 * Closes the delete confirmation by setting its flag false, without deleting anything.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

private class ConfirmDeleteDismiss(
  private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { confirmDelete.value = false }
}
