package com.elmeren.generator.ui.screens

import java.util.Locale

/**
 * Labels a 1-based month without padding, e.g. 3 → "3月".
 */
private object MonthLabelFormatter : (Int) -> String { override fun invoke(m: Int): String = String.format(Locale.getDefault(), "%d月", m) }
