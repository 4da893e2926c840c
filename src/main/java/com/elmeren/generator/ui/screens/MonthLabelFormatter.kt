/*
 * Formats a month picker value zero-padded to two digits, so 3 becomes 03月.
 */
package com.elmeren.generator.ui.screens

import java.util.Locale

internal object MonthLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = String.format(Locale.getDefault(), "%02d月", value)
}
