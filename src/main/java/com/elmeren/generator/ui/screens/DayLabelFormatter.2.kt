package com.elmeren.generator.ui.screens

import java.util.Locale

/**
 * Labels the day without padding, e.g. 5 → "5日".
 */
private object DayLabelFormatter : (Int) -> String { override fun invoke(d: Int): String = String.format(Locale.getDefault(), "%d日", d) }
