/*
 * Builds an item key from position and number, so index 3 with number "555" gives "3-555".
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.BatchContact

object IndexedContactKey : (Int, BatchContact) -> Any {
    override fun invoke(index: Int, item: BatchContact): Any = "$index-${item.number}"
}
