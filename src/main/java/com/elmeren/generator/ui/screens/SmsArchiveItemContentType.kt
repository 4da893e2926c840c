/*
 * Turns a per-message content-type function into an index-based one over a fixed message list.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.StoredSms

internal class SmsArchiveItemContentType(
    private val contentType: (StoredSms) -> Any?,
    private val items: List<StoredSms>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
