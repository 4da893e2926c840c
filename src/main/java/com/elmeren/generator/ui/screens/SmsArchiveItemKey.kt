/*
 * Maps a list index to the key computed for that stored message.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.StoredSms

internal class SmsArchiveItemKey(
    private val key: (StoredSms) -> Any,
    private val items: List<StoredSms>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
