/*
 * Builds button row content showing the resend text that smsRetryLabel gives for the countdown.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elmeren.generator.ui.components.smsRetryLabel

private fun smsRetryButtonLabel(countdown: Int): @Composable RowScope.() -> Unit = {
    Text(smsRetryLabel(countdown))
}
