/*
 * Builds button row content whose text depends on the challenge: 取消 (cancel) without one, 返回
 * (back) with one.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

private fun cancelOrBackLabel(
    challenge: JSONObject?,
): @Composable RowScope.() -> Unit = {
    Text(if (challenge == null) "取消" else "返回")
}
