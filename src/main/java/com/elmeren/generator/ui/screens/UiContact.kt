package com.elmeren.generator.ui.screens

/** One address-book row in the batch picker: letter is its index letter, key its selection key. */
data class UiContact(
    val name: String,
    val number: String,
    val letter: Char,
    val key: String,
)
