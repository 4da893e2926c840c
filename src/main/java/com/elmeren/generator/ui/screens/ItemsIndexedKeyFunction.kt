/*
 * Adapts a key built from index and contact into one taking the index alone, looking the contact
 * up in the captured list.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.BatchContact

class ItemsIndexedKeyFunction(
    private val key: (Int, BatchContact) -> Any,
    private val items: List<BatchContact>,
) : (Int) -> Any {
    /**
     * With IndexedContactKey, index 0 holding number "12" yields "0-12".
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
