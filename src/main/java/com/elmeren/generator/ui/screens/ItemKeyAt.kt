package com.elmeren.generator.ui.screens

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
