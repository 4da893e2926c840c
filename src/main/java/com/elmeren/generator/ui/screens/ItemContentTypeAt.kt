/*
 * Turns a per-item contentType function into a lookup by index. It comes as a class over any list
 * and as a private function for SmsSnapshot lists.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsSnapshot

/** 按下标取列表项的 contentType。 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

private fun ItemContentTypeAt(items: List<SmsSnapshot>, contentType: (SmsSnapshot) -> Any?): (Int) -> Any? =
    { i -> contentType(items[i]) }
