package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.FeedbackReply

// Maps a lazy list index to the key computed for the item at that index.
internal class ItemKey(private val key: (FeedbackReply) -> Any?, private val items: List<FeedbackReply>) :
    (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so items must match the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
