/*
 * Runs a feature action only after login, channel, membership-binding and per-device trial checks
 * pass. Members with confirmed binding, and review mode, skip the quota and run the action
 * directly. Everyone else first needs an authorization from the trial endpoint. The action
 * receives a markUsed callback, and the outcome is reported back with the same request_id and
 * device_id. A failure thrown by the action is rethrown only after that report.
 */
package com.elmeren.generator.ui.components

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.devicePolicyId
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts with a 4000 timeout. A BackendException is rethrown at once, while any other IOException
 * triggers exactly one retry, whose failure propagates to the caller.
 */
private suspend fun trialRequest(
    path: String,
    input: org.json.JSONObject,
    token: String
): org.json.JSONObject = try {
    BackendApi.call("POST", path, input, token, 4_000)
} catch (error: IOException) {
    if (error is com.elmeren.generator.data.BackendException) throw error
    // 非后端错误时重试一次
    BackendApi.call("POST", path, input, token, 4_000)
}

fun openMembershipBinding(context: android.content.Context, nav: NavController) {
    android.widget.Toast.makeText(context, "请先绑定手机号或微信，再使用会员功能", android.widget.Toast.LENGTH_SHORT).show()
    nav.navigate("personal_info") {
        launchSingleTop = true
    }
}

/**
 * Returns true only outside review mode, for a member whose binding flag is exactly true. A null
 * flag counts as not required, so nothing redirects.
 */
fun redirectIfMembershipBindingRequired(context: android.content.Context, nav: NavController): Boolean {
    if (BackendApi.startupReviewMode) return false
    if (!UserSessionStore.isVipMember(context) ||
        UserSessionStore.membershipBindingRequired(context) != true
    ) return false
    openMembershipBinding(context, nav)
    return true
}

suspend fun withDeviceTrial(
    context: android.content.Context,
    nav: NavController,
    feature: TrialFeature,
    onRestricted: (() -> Unit)? = null,
    execute: suspend (markUsed: () -> Unit) -> Unit
) {
    val token = BackendApi.session(context) ?: run {
        Toast.makeText(context, "请先登录后使用", Toast.LENGTH_SHORT).show()
        return
    }
    if ((feature == TrialFeature.CALL_GENERATE || feature == TrialFeature.SMS_GENERATE) &&
        !BackendApi.allowsGeneration(feature.code, UserSessionStore.isVipMember(context))
    ) {
        Toast.makeText(context, "当前渠道或账号未开放此功能", Toast.LENGTH_SHORT).show()
        return
    }
    if (BackendApi.startupReviewMode) {
        execute {}
        return
    }
    if (redirectIfMembershipBindingRequired(context, nav)) return
    // Uses an explicit false, so a member whose binding state is null falls through to the trial
    // quota instead of running free.
    if (UserSessionStore.isVipMember(context) && UserSessionStore.membershipBindingRequired(context) == false) {
        execute {}
        return
    }
    val deviceId = devicePolicyId(context)
    val requestId = UUID.randomUUID().toString()
    val authorization = try {
        trialRequest(
            "/trials/authorize",
            JSONObject()
                .put("request_id", requestId)
                .put("feature", feature.code)
                .put("device_id", deviceId ?: JSONObject.NULL)
                .put("channel", "baidu")
                .put("version_code", 100),
            token
        )
    } catch (error: IOException) {
        // SMS_GENERATION_BLOCKED goes to onRestricted only when a handler was passed; otherwise it
        // falls through to the generic retry message below.
        if (error is BackendException && error.code == "SMS_GENERATION_BLOCKED" && onRestricted != null) {
            onRestricted()
            return
        }
        val message = when {
            error is BackendException && error.code == "GENERATION_CHANNEL_BLOCKED" -> "当前渠道未开放此功能"
            error is BackendException && error.status == 401 -> "登录已失效，请重新登录"
            else -> "暂时无法校验使用次数，请稍后重试"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return
    }
    // A response without "allowed" counts as denied; any reason other than the two handled ones
    // shows a generic retry toast.
    if (!authorization.optBoolean("allowed", false)) {
        val reason = authorization.optString("reason")
        if (reason == "binding_required") {
            openMembershipBinding(context, nav)
        } else if (reason == "limit_reached") {
            Toast.makeText(context, "开通会员，可无限制使用所有功能", Toast.LENGTH_SHORT).show()
            nav.navigate("membership_center") {
                launchSingleTop = true
            }
        } else {
            Toast.makeText(context, "本次操作已处理，请重试", Toast.LENGTH_SHORT).show()
        }
        return
    }
    // Stays false unless execute calls markUsed or the coroutine is cancelled. If the session
    // changed and execute was skipped, the finish report says used=false.
    var accepted = false
    var originalError: Throwable? = null
    try {
        // 会话在授权期间变化时不执行
        if (BackendApi.session(context) == token) execute { accepted = true }
    } catch (error: CancellationException) {
        // Cancellation is reported as used, so an action interrupted midway still consumes the
        // reservation.
        accepted = true
        originalError = error
    } catch (error: Throwable) {
        originalError = error
    }
    // Finish is sent only when the server returned a non-null reservation_id and a device id
    // exists. NonCancellable lets the report go out even when the caller was cancelled, and report
    // failures are swallowed.
    if (!authorization.isNull("reservation_id") && deviceId != null) {
        withContext(NonCancellable) {
            try {
                trialRequest(
                    "/trials/finish",
                    JSONObject()
                        .put("request_id", requestId)
                        .put("device_id", deviceId)
                        .put("used", accepted),
                    token
                )
            } catch (_: IOException) {
                // 上报失败时忽略
            }
        }
    }
    // Rethrows the action's own error, including cancellation, after the report so the caller
    // still sees it.
    originalError?.let { throw it }
}
