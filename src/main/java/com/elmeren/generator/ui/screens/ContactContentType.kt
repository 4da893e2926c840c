/*
 * Adapts a per-contact content-type function to the index-based form a lazy list takes, reading
 * items[i]; an index out of range throws.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.GeneratedContact

private class ContactContentType(
  private val contentType: (GeneratedContact) -> Any?,
  private val items: List<GeneratedContact>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
