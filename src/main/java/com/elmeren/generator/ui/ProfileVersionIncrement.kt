/*
 * Adds one to the shared profile version, so readers recompose; 3 becomes 4.
 */
package com.elmeren.generator.ui

import androidx.compose.runtime.MutableIntState

class ProfileVersionIncrement(
    private val profileVersion: MutableIntState
) : () -> Unit {
    override fun invoke() {
        profileVersion.intValue = profileVersion.intValue + 1
    }
}
