package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsSnapshot

/**
 * Turns an index into its item's key; the index must be within the bounds of items.
 */
private fun ItemKeyAt(items: List<SmsSnapshot>, key: (SmsSnapshot) -> Any): (Int) -> Any =
    { i -> key(items[i]) }
