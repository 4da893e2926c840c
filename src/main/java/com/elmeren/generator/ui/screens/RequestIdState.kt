/*
 * Each call creates a state seeded with a new random UUID string, so no two calls share an id.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

internal object RequestIdState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(UUID.randomUUID().toString())
}
