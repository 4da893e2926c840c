/*
 * Turns a per-contact key function into the index-based key lambda a lazy list expects, reading
 * items[i].
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.GeneratedContact

private class ContactItemKey(
  private val key: (GeneratedContact) -> Any,
  private val items: List<GeneratedContact>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
