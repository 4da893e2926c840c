/*
 * Adapts a per-reply content-type function to the index form that lazy lists call, and fails on an
 * invalid index.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.FeedbackReply

internal class ItemContentType(private val contentType: (FeedbackReply) -> Any?, private val items: List<FeedbackReply>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
