/*
 * Small accessors read and write the selection set and the busy flag held in Compose state.
 * ToggleRowSelection adds or removes one row's key.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ContactArchiveRow

internal fun selectedKeys(selected: MutableState<Set<String>>) = selected.value

internal fun setSelectedKeys(selected: MutableState<Set<String>>, keys: Set<String>) {
    selected.value = keys
}

internal fun isBusy(busy: MutableState<Boolean>) = busy.value

internal class ToggleRowSelection(private val row: ContactArchiveRow, private val selected: MutableState<Set<String>>) : () -> Unit {
    /**
     * A new set is assigned rather than changed in place. For example, {a, b} toggled on b gives
     * {a}, and toggled on c gives {a, b, c}.
     */
    override fun invoke() = setSelectedKeys(selected, if (row.key in selectedKeys(selected)) selectedKeys(selected) - row.key else selectedKeys(selected) + row.key)
}
