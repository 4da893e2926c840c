/*
 * Shows three ContactFact label-value rows: contacts are only read, archives stay encrypted on the
 * device, and uninstalling erases them.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.Composable

internal val archiveScopeFacts: @Composable () -> Unit = {
  ContactFact(
      label = "读取范围",
      value = "仅访问联系人，不更改手机通讯录。",
  )
  ContactFact(
      label = "存储位置",
      value = "档案在本机加密保存，不需要联网。",
  )
  ContactFact(
      label = "保留范围",
      value = "卸载应用会清除这台手机上的档案。",
  )
}
