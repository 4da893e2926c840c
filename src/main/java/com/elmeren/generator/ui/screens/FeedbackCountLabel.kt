package com.elmeren.generator.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun FeedbackCountLabel(count: Int) {
    // The 1000 must stay equal to the code-point limit in FeedbackTextLimiter.
    Text("$count / 1000 字")
}
