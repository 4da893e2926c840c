/*
 * Formats a day picker value zero-padded to two digits, so 5 becomes 05日.
 */
package com.elmeren.generator.ui.screens

import java.util.Locale

internal object DayLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = String.format(Locale.getDefault(), "%02d日", value)
}
