/*
 * Runs one WeChat OAuth login at a time and suspends until the callback yields an auth code.
 * requestCode checks consent and the configured app id, stores a Pending entry with a random
 * state, sends a SendAuth request and awaits its deferred. handleIntent routes incoming intents
 * through the SDK under the pending app id, and complete resolves or fails that deferred when the
 * response state matches.
 */
package com.elmeren.generator.data

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object WechatAuthorization {
    private data class Pending(
        val appId: String,
        val state: String,
        val result: CompletableDeferred<String>,
    )

    private var pending: Pending? = null

    suspend fun requestCode(context: Context): String = withContext(Dispatchers.Main.immediate) {
        if (!StartupConsent.isAccepted(context)) throw WechatAuthorizationException("请先同意用户许可和隐私协议")
        val appId = BackendApi.appConfig().optString("wechat_app_id")
        // The app id must be wx followed by 16 hex digits, e.g. wx0123456789abcdef; any other
        // value, including a missing one, counts as not enabled.
        if (!Regex("wx[0-9a-fA-F]{16}").matches(appId)) throw WechatAuthorizationException("微信授权暂未开通")
        if (pending != null) throw WechatAuthorizationException("已有微信授权正在进行")

        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        if (!api.isWXAppInstalled) throw WechatAuthorizationException("请先安装微信")
        val request = Pending(appId, UUID.randomUUID().toString(), CompletableDeferred())
        // Set before sending, so a callback that arrives during sendReq can already be matched.
        pending = request
        try {
            if (!api.registerApp(appId)) throw WechatAuthorizationException("无法打开微信授权，请稍后重试")
            val auth = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = request.state
            }
            if (!api.sendReq(auth)) throw WechatAuthorizationException("无法打开微信授权，请稍后重试")
            // Waits up to 120 seconds; a timeout yields null and becomes an error, while a failure
            // set by complete is rethrown from await.
            withTimeoutOrNull(120_000) { request.result.await() }
                ?: throw WechatAuthorizationException("微信授权已超时，请重试")
        } finally {
            // Cleared on every exit path, so a failed or timed-out attempt does not block the next
            // one.
            if (pending === request) pending = null
            api.detach()
        }
    }

    fun handleIntent(context: Context, intent: Intent, handler: IWXAPIEventHandler) {
        if (!StartupConsent.isAccepted(context)) return
        val appId = pending?.appId ?: return
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        try { api.handleIntent(intent, handler) } finally { api.detach() }
    }

    fun complete(response: BaseResp) {
        val request = pending ?: return
        val auth = response as? SendAuth.Resp ?: return
        // A response whose state differs from the one that was sent is ignored.
        if (auth.state != request.state) return
        if (auth.errCode == BaseResp.ErrCode.ERR_OK && !auth.code.isNullOrBlank()) {
            request.result.complete(auth.code)
        } else {
            request.result.completeExceptionally(WechatAuthorizationException(when (auth.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信授权"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "你拒绝了微信授权"
                else -> "微信授权失败，请重试"
            }))
        }
    }
}
