/*
 * Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask), a billing service that can't be
 * had here. No Alipay app or payment service runs, so every payment ends unpaid with Alipay's
 * failure status "4000". Only a test may set `payer`, to settle the order itself and answer paid.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /** Alipay's answer map: resultStatus "9000" paid, "4000" failed; result and memo beside it. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        if (payer?.invoke(orderInfo) == true) {
            mapOf("resultStatus" to "9000", "result" to orderInfo, "memo" to "")
        } else {
            mapOf("resultStatus" to "4000", "result" to "", "memo" to "支付宝不可用")
        }

    companion object {
        /** Unset outside tests; a test sets it to pay the order it is handed and return true. */
        @JvmStatic
        var payer: ((orderInfo: String) -> Boolean)? = null
    }
}
