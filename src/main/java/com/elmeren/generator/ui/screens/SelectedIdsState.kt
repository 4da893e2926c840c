/*
 * Holds a Compose state array of ids that starts empty, and only assigning a new array notifies
 * readers.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private var selectedIds by mutableStateOf(LongArray(0))
