/*
 * Back-arrow icon for the contact archive, tinted ContactInk, with "返回" (back) as its
 * accessibility description.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val contactArchiveBackIcon: @Composable () -> Unit = {
  Icon(
      Icons.Default.ArrowBack,
      "返回",
      tint = ContactInk,
  )
}
