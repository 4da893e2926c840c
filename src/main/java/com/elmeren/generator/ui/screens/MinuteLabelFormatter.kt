/*
 * Formats a minute picker value zero-padded to two digits, so 7 becomes 07分.
 */
package com.elmeren.generator.ui.screens

import java.util.Locale

internal object MinuteLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = String.format(Locale.getDefault(), "%02d分", value)
}
