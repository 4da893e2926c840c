package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsSnapshot

/**
 * Turns an index into its item's content type; the index must be within the bounds of items.
 */
private fun ItemContentTypeAt(items: List<SmsSnapshot>, contentType: (SmsSnapshot) -> Any?): (Int) -> Any? =
    { i -> contentType(items[i]) }
