/*
 * Shows the WeChat support prompt by setting the shared visibility flag to true.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class WechatSupportShowAction(
    private val showWechatSupport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWechatSupport.value = true
    }
}
