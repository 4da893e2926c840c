/*
 * Copies a support WeChat ID to the clipboard, tries to launch the WeChat app by package name, and
 * shows a short toast whose text depends on whether the launch worked.
 */
package com.elmeren.generator.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

fun openSupportWechat(context: Context, wechatId: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText("客服微信", wechatId))
    // An exception while launching counts as not opened, so the toast is still shown.
    val opened = runCatching {
        val intent = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
        if (intent != null) {
            context.startActivity(intent)
            true
        } else {
            false
        }
    }.getOrDefault(false)
    Toast.makeText(
        context,
        if (opened) "已复制客服微信号 $wechatId" else "已复制客服微信号 $wechatId，未能打开微信",
        Toast.LENGTH_SHORT
    ).show()
}
