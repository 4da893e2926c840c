/*
 * Navigation options that pop the back stack through the sms_archive_import route, inclusive by
 * way of PopUpToInclusive.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object ImportNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("sms_archive_import", PopUpToInclusive)
    }
}
