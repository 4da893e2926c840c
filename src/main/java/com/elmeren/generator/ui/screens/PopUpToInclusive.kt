/*
 * popUpTo configuration that also pops the target destination itself.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
