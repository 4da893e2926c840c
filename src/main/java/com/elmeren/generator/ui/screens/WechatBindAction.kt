/*
 * Callable that hands its captured token, scope, context and Compose state to bindWechat. The busy
 * flag, profile, phone-binding flag and reload counter are MutableState objects shared with the
 * screen, so changes made by bindWechat show up there.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class WechatBindAction(
    private val token: String,
    private val scope: CoroutineScope,
    private val wechatBusy: MutableState<Boolean>,
    private val context: Context,
    private val profile: MutableState<JSONObject>,
    private val showPhoneBinding: MutableState<Boolean>,
    private val reloadProfile: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The same token goes in as both the fourth and the last argument.
        bindWechat(
            scope,
            wechatBusy,
            context,
            token,
            profile,
            showPhoneBinding,
            reloadProfile,
            token
        )
    }
}
