/*
 * Content-type function for indexed items that reports a null content type for every in-range
 * index.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.BatchContact

class ItemsIndexedContentTypeFunction(
    private val items: List<BatchContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
