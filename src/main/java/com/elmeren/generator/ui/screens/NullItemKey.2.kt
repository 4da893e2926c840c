package com.elmeren.generator.ui.screens

private object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, whatever the item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
