/*
 * Each call returns a new state over an empty list; editing that list in place does not make
 * Compose recompose.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.ArrayList

internal object ImageValuesState : () -> MutableState<ArrayList<String>> {
    override fun invoke(): MutableState<ArrayList<String>> = mutableStateOf(ArrayList())
}
