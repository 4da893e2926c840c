/*
 * Key or content-type selector that yields null for every item given.
 */
package com.elmeren.generator.ui.screens

internal object HistoryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
