/*
 * Formats a day picker value zero-padded to two digits, so 5 becomes 05日.
 */
package com.elmeren.generator.ui.screens

import java.util.Locale

internal object DayLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = String.format(Locale.getDefault(), "%02d日", value)
}

/**
 * Labels the day without padding, e.g. 5 → "5日".
 */
private object UnpaddedDayLabelFormatter : (Int) -> String { override fun invoke(d: Int): String = String.format(Locale.getDefault(), "%d日", d) }
