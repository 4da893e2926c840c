/*
 * Formats an index as its plain decimal text, so 5 becomes "5".
 */
package com.elmeren.generator.ui.screens


internal object DurationIndexLabel : (Int) -> String {
    override fun invoke(i: Int): String = i.toString()
}
