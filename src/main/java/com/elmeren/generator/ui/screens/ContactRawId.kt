/*
 * Maps a contact to its rawId, the same id the selection set holds.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.GeneratedContact

private object ContactRawId : (GeneratedContact) -> Long {
  override fun invoke(it: GeneratedContact): Long = it.rawId
}
