/*
 * Compose content lambdas for the call-background settings: two empty slots, plus row-scoped text
 * labels for choosing or resetting the background and closing the preview.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Empty slot: invoking it renders nothing.
 */
internal val `lambda1`: @Composable() (() -> Unit) = {
}

internal val `lambda2`: @Composable() (RowScope.() -> Unit) = {
  androidx.compose.material3.Text("选择通话背景")
}

internal val `lambda3`: @Composable() (() -> Unit) = {
}

internal val `lambda4`: @Composable() (RowScope.() -> Unit) = {
  Text(
      "选择通话背景"
  )
}

internal val `lambda5`: @Composable() (RowScope.() -> Unit) = {
  Text(
      "恢复默认背景"
  )
}

/**
 * The explicit white color overrides the inherited content color.
 */
internal val `lambda6`: @Composable() (RowScope.() -> Unit) = {
  Text(
      "关闭预览",
      color = Color.White,
  )
}
