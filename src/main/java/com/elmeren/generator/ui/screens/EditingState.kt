/*
 * Holds a Compose-observable boolean that starts false and is private to its own file.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private var editing by mutableStateOf(false)
