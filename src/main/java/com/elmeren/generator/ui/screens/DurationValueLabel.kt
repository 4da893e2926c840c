/*
 * Formats a value as its plain decimal text, so 12 becomes "12".
 */
package com.elmeren.generator.ui.screens


internal object DurationValueLabel : (Int) -> String {
    override fun invoke(v: Int): String = v.toString()
}
