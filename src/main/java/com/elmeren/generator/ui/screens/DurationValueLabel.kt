package com.elmeren.generator.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Labels a duration value as a plain number, with no unit.
 */
internal object DurationValueLabel : Lambda<String>(1), Function1<Int, String> {
    override fun invoke(v: Int): String = v.toString()
}
