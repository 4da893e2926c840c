/*
 * Adapts a per-backup key selector into an index-to-key function over a fixed list.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactBackup

private class ItemKeyFunction(
    private val key: (ContactBackup) -> Any,
    private val items: List<ContactBackup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
