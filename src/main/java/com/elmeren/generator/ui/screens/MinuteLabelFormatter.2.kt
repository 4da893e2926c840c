package com.elmeren.generator.ui.screens

import java.util.Locale

/** 分钟标签，两位补零 */
private object MinuteLabelFormatter : (Int) -> String { override fun invoke(m: Int): String = String.format(Locale.getDefault(), "%02d分", m) }
