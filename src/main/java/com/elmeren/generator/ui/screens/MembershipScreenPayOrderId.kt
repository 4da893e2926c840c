/*
 * Pays an order string through Alipay and returns its resultStatus entry, or null if absent.
 */
package com.elmeren.generator.ui.screens

import android.app.Activity
import com.alipay.sdk.app.PayTask

internal suspend fun payOrderId(activity: Activity, orderString: String): String? {
    return PayTask(activity).payV2(orderString, true)["resultStatus"]
}
