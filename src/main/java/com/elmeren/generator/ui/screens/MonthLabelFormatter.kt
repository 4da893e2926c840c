/*
 * Formats a month picker value zero-padded to two digits, so 3 becomes 03月.
 */
package com.elmeren.generator.ui.screens

import java.util.Locale

internal object MonthLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = String.format(Locale.getDefault(), "%02d月", value)
}

/**
 * Labels a 1-based month without padding, e.g. 3 → "3月".
 */
private object UnpaddedMonthLabelFormatter : (Int) -> String { override fun invoke(m: Int): String = String.format(Locale.getDefault(), "%d月", m) }
