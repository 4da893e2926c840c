/*
 * Formats an hour picker value zero-padded to two digits, so 9 becomes 09时.
 */
package com.elmeren.generator.ui.screens

import java.util.Locale

internal object HourLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = String.format(Locale.getDefault(), "%02d时", value)
}
