/*
 * Contact list row model that mixes single-letter section headers with contact items.
 */
package com.elmeren.generator.ui.screens

internal sealed class ContactListRow {
    data class Header(val letter: Char) : ContactListRow()
    data class Item(val contact: UiContact) : ContactListRow()
}
