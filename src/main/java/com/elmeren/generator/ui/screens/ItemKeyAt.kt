package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsSnapshot

/** 按下标取列表项的 key。 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

/**
 * Turns an index into its item's key; the index must be within the bounds of items.
 */
private fun ItemKeyAt(items: List<SmsSnapshot>, key: (SmsSnapshot) -> Any): (Int) -> Any =
    { i -> key(items[i]) }
