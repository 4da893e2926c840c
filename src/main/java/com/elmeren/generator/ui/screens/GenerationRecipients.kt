/*
 * Keeps a phone number, a contact name and a contact batch as Compose state inside a ViewModel, so
 * the values outlive recomposition and configuration changes.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.elmeren.generator.data.BatchContact

class GenerationRecipients : ViewModel() {
    val phoneNumber: MutableState<String> = mutableStateOf("")
    val contactName: MutableState<String> = mutableStateOf("")
    val batch: MutableState<List<BatchContact>> = mutableStateOf(emptyList())

    /**
     * Resets all three fields to empty values, and each write notifies any readers.
     */
    fun clear() {
        phoneNumber.value = ""
        contactName.value = ""
        batch.value = emptyList()
    }
}
