/*
 * Closes the WeChat support prompt, then opens the given WeChat support contact.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elmeren.generator.ui.components.openSupportWechat

internal class WechatSupportOpenAction(
    private val context: Context,
    private val supportWechat: String,
    private val showWechatSupport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Clearing the flag first means it is already false, whatever openSupportWechat then does.
        showWechatSupport.value = false
        openSupportWechat(context, supportWechat)
    }
}
