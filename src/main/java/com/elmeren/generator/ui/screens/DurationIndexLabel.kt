package com.elmeren.generator.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Labels a picker index with its plain decimal number.
 */
internal object DurationIndexLabel : Lambda<String>(1), Function1<Int, String> {
    override fun invoke(i: Int): String = i.toString()
}
