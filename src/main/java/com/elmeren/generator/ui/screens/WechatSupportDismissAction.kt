/*
 * Hides the WeChat support prompt by setting the shared visibility flag to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class WechatSupportDismissAction(
    private val showWechatSupport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWechatSupport.value = false
    }
}
