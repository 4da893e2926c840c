package com.welravel.yxm.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.elmeren.generator.data.WechatAuthorization
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * The activity WeChat opens with its reply, found by the SDK as <applicationId>.wxapi.WXEntryActivity;
 * it hands the authorization reply to WechatAuthorization and closes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatAuthorization.handleIntent(this, intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WechatAuthorization.handleIntent(this, intent, this)
        finish()
    }

    override fun onReq(request: BaseReq) = Unit

    override fun onResp(response: BaseResp) = WechatAuthorization.complete(response)
}
