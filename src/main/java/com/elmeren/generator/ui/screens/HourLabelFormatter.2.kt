package com.elmeren.generator.ui.screens

import java.util.Locale

/**
 * Pads the 24-hour value to two digits, e.g. 7 → "07时".
 */
private object HourLabelFormatter : (Int) -> String { override fun invoke(h: Int): String = String.format(Locale.getDefault(), "%02d时", h) }
