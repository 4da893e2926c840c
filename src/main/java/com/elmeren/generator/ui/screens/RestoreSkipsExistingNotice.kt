/*
 * Tells the user that restore only adds missing contacts and skips any that share a number or
 * email.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val restoreSkipsExistingNotice: @Composable () -> Unit = {
  Text(
      "仅新增系统通讯录中没有的联系人。号码或邮箱相同的联系人会跳过。"
  )
}
