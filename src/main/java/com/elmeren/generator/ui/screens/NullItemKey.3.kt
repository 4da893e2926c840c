package com.elmeren.generator.ui.screens

/**
 * Always returns null whatever the index, even one out of range.
 */
internal object NullItemKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
