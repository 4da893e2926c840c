package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.BatchContact

/** [joinToString] selector for batch contact display labels. */
internal object BatchContactLabel : (BatchContact) -> CharSequence {
    /**
     * Falls back to the number when the name is empty or whitespace, so a label is blank only if
     * both are.
     */
    override fun invoke(it: BatchContact) = it.name.ifBlank { it.number }
}
