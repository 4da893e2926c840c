/*
 * Pop-up-to options that save the popped destinations' state.
 */
package com.elmeren.generator.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToSaveState : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
