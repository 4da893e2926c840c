/*
 * Displays how many characters the feedback text holds out of FEEDBACK_TEXT_LIMIT.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elmeren.generator.data.FEEDBACK_TEXT_LIMIT

@Composable
private fun FeedbackCountLabel(count: Int) {
    Text("$count / $FEEDBACK_TEXT_LIMIT 字")
}
