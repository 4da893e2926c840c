package com.elmeren.generator.ui.screens

import java.util.Locale

/** 年份选项的显示标签 */
private object YearLabelFormatter : (Int) -> String { override fun invoke(y: Int): String = String.format(Locale.getDefault(), "%d年", y) }
