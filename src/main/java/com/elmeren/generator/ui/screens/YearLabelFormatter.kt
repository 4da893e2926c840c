/*
 * Formats a year picker value as the plain number followed by 年, with no padding.
 */
package com.elmeren.generator.ui.screens

internal object YearLabelFormatter : (Int) -> String {
    override fun invoke(value: Int): String = "${value}年"
}
