/*
 * Shows the signed-in user's account details and lets a guest account bind a phone number or
 * WeChat. Display values come from UserSessionStore, and the backend profile is loaded through
 * BackendApi in a LaunchedEffect keyed on the session and a reload counter. Every binding result,
 * from the phone dialog or from bindWechat, goes through acceptBound. acceptBound drops the result
 * if the stored session has changed; otherwise it updates the in-memory profile, the session store
 * and the cached profile. A retry tap or a 409 from WeChat binding bumps the reload counter, which
 * reruns the load with force set.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.WechatAuthorization
import com.elmeren.generator.data.WechatAuthorizationException
import com.elmeren.generator.ui.components.UserAvatar
import com.elmeren.generator.ui.theme.borderGray
import com.elmeren.generator.ui.theme.primaryBlue
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * PersonalInfoScreen - 个人信息页面
 * - 顶部 "< 个人信息" 标题
 * - 居中显示默认头像和登录标识
 * - 信息列表：用户ID、会员状态(非审核)、登录方式
 */
@Composable
fun PersonalInfoScreen(
    navController: NavController,
    onLogout: () -> Unit,
    profileVersion: Int = 0,
    reviewMode: Boolean = false
) {
    val context = LocalContext.current
    // userId and loginLabel are recomputed only when profileVersion changes, so callers bump
    // profileVersion after updating the store; loginType is read again on every recomposition.
    val userId = remember(profileVersion) { UserSessionStore.displayUserId(context) }
    val loginLabel = remember(profileVersion) { UserSessionStore.getLoginLabel(context) }
    val loginType = UserSessionStore.getLoginType(context)
    // The session is read once per context and keys all state below, so a different session resets
    // the profile, error, reload count and dialog flags; a null session means the effect does
    // nothing and the binding card is hidden.
    val authSession = remember(context) { BackendApi.session(context) }
    val profile = remember(authSession) { mutableStateOf<JSONObject?>(null) }
    val profileError = remember(authSession) { mutableStateOf<String?>(null) }
    // Reload counter starting at 0: the first load passes force = false, and any later value
    // forces it, e.g. one retry sets 1, so force is true.
    val profileReload = remember(authSession) { mutableStateOf(0) }
    val showPhoneDialog = remember(authSession) { mutableStateOf(false) }
    val wechatBusy = remember(authSession) { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever the session or counter changes; a load still
    // running when a key changes is cancelled by Compose.
    LaunchedEffect(authSession, profileReload.value) {
        if (authSession == null) return@LaunchedEffect
        // Clearing the error hides the retry button during the new attempt, while the previous
        // profile stays shown until a new one arrives.
        profileError.value = null
        try {
            profile.value = BackendApi.accountProfile(
                authSession,
                force = profileReload.value > 0
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancellation from a key change or leaving the screen is not
            // reported as a load failure.
            throw error
        } catch (_: Exception) {
            profileError.value = "暂时无法加载账号信息"
        }
    }

    // The dialog's result is routed through acceptBound, which closes the dialog only when the
    // session is still current.
    if (showPhoneDialog.value && authSession != null) {
        PhoneBindingDialog(
            authSession,
            onDismiss = { showPhoneDialog.value = false },
            onBound = { acceptBound(context, authSession, profile, scope, showPhoneDialog, it) }
        )
    }

    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("确认退出登录") },
            text = { Text("退出后需要重新登录") },
            confirmButton = {
                TextButton(onClick = PersonalInfoLogoutAction(scope, showLogoutDialog, context, onLogout)) { Text("确认退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog.value = false }) { Text("取消") }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // 顶部栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { navController.popBackStack() },
                tint = textPrimary
            )
            Text(
                text = "个人信息",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // 居中头像和标识
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UserAvatar(size = 88.dp)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = loginLabel,
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.height(28.dp))

        // 毛玻璃信息卡片
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.White.copy(alpha = 0.72f)
        ) {
            Column {
                InfoRow(label = "用户 ID", value = userId)
                Divider(color = borderGray.copy(alpha = 0.6f))
                // In review mode the membership row and its divider are left out entirely, and the
                // status text is only read inside this branch.
                if (!reviewMode) {
                    val memberStatus = remember(profileVersion) {
                        UserSessionStore.getMemberStatusText(context)
                    }
                    InfoRow(label = "会员状态", value = memberStatus, valueColor = primaryBlue)
                    Divider(color = borderGray.copy(alpha = 0.6f))
                }
                InfoRow(label = "登录方式", value = loginType.label)
                // Both values are null until the profile loads, or when the field is missing,
                // blank or JSON null, so these rows and their dividers appear only for real
                // values.
                val phoneHint = profile.value?.optionalText("phone_hint")
                val wechatName = profile.value?.optionalText("wechat_nickname")
                if (phoneHint != null) {
                    Divider(color = borderGray.copy(alpha = 0.6f))
                    InfoRow(label = "手机号", value = phoneHint)
                }
                if (wechatName != null) {
                    Divider(color = borderGray.copy(alpha = 0.6f))
                    InfoRow(label = "微信昵称", value = wechatName)
                }
            }
        }

        // methods is null before the profile loads or when the array is absent; the nullable
        // contains extension then yields false.
        val methods = profile.value?.optJSONArray("sign_in_methods")
        val hasPhone = methods.contains("phone")
        val hasWechat = methods.contains("wechat")
        val canBindIdentity = profile.value?.optBoolean("can_bind_identity") == true
        // The card shows only for a guest with a session, and only if the server allows binding or
        // already lists a method. Example: can_bind_identity false with sign_in_methods ["phone"]
        // shows just a bound phone row, with no hint and no divider.
        if (authSession != null && loginType == UserSessionStore.LoginType.GUEST &&
            (canBindIdentity || hasPhone || hasWechat)) {
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = 0.72f)
            ) {
                Column {
                    Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp)) {
                        Text(
                            text = "绑定登录方式",
                            color = textPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                        if (canBindIdentity) {
                            Text(
                                text = "微信和手机号仅可绑定一种",
                                color = textSecondary,
                                fontSize = 13.sp
                            )
                        }
                    }
                    // Both rows are disabled while WeChat authorization runs, so the phone dialog
                    // cannot be opened during it.
                    if (canBindIdentity || hasPhone) BindingMethodRow(
                        label = "手机号",
                        bound = hasPhone,
                        enabled = !wechatBusy.value,
                        onBind = { showPhoneDialog.value = true },
                        icon = {}
                    )
                    // The divider appears only when both rows are shown: always when binding is
                    // allowed, otherwise only when both methods are already present.
                    if (canBindIdentity || (hasPhone && hasWechat)) Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = borderGray.copy(alpha = 0.6f)
                    )
                    // authSession is smart-cast to non-null by the outer condition and is passed
                    // both as the session for the staleness check and as the request token.
                    if (canBindIdentity || hasWechat) BindingMethodRow(
                        label = "微信",
                        bound = hasWechat,
                        enabled = !wechatBusy.value,
                        loading = wechatBusy.value,
                        onBind = {
                            bindWechat(scope, wechatBusy, context, authSession, profile, showPhoneDialog, profileReload, authSession)
                        },
                        icon = {}
                    )
                }
            }
        }
        // Retry bumps the counter, which reruns the effect with force = true.
        profileError.value?.let {
            TextButton(onClick = { profileReload.value += 1 }) {
                Text("$it，重试")
            }
        }

        Spacer(modifier = Modifier.height(48.dp))

        // 退出登录按钮
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showLogoutDialog.value = true },
            shape = RoundedCornerShape(12.dp),
            color = Color.White.copy(alpha = 0.72f)
        ) {
            Text(
                text = "退出登录",
                modifier = Modifier.padding(vertical = 14.dp),
                textAlign = TextAlign.Center,
                color = primaryBlue,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Navigates by route string, so the name must match a destination in the navigation graph.
        TextButton(
            onClick = { navController.navigate("account_deletion") },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text("注销账号", color = Color.Black, fontSize = 12.sp)
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}

// 仅在会话未变化时接受绑定结果
internal fun acceptBound(
    context: Context,
    authSession: String?,
    profile: MutableState<in JSONObject>,
    scope: CoroutineScope,
    showPhoneDialog: MutableState<Boolean>,
    updated: JSONObject
) {
    // If the user logged out or switched accounts while binding, the result is ignored and nothing
    // changes, including the dialog flag.
    if (BackendApi.session(context) != authSession) return
    profile.value = updated
    // The in-memory profile is updated first so the screen reflects the binding at once; the
    // session store and the cached profile follow.
    UserSessionStore.refreshBackendProfile(context, updated)
    // If both the stored and the captured session are null, the check above passes but the cache
    // write is skipped; otherwise the write runs in the screen's scope.
    authSession?.let { current ->
        scope.launch { BackendApi.rememberAccountProfile(current, updated) }
    }
    showPhoneDialog.value = false
    showMessage(context, "绑定成功")
}

/**
 * Binds WeChat to the guest account of authSession; token authorizes the call. A 409 conflict
 * reloads the profile.
 */
internal fun bindWechat(
    scope: CoroutineScope,
    wechatBusy: MutableState<Boolean>,
    context: Context,
    authSession: String?,
    profile: MutableState<in JSONObject>,
    showPhoneDialog: MutableState<Boolean>,
    profileReload: MutableState<Int>,
    token: String
) {
    // Set synchronously before launching so the rows disable on the next frame and a second tap
    // cannot start another authorization; finally clears it on every outcome.
    wechatBusy.value = true
    scope.launch {
        try {
            // Authorization failures surface as WechatAuthorizationException; the returned code is
            // sent under authorization_code.
            val code = WechatAuthorization.requestCode(context)
            val payload = JSONObject().put("authorization_code", code)
            val updated = BackendApi.call(
                "POST",
                "/me/bindings/wechat",
                payload,
                token = token
            )
            // acceptBound's own session check covers an account change during the authorization
            // and network round trip.
            acceptBound(context, authSession, profile, scope, showPhoneDialog, updated)
        } catch (error: CancellationException) {
            throw error
        } catch (error: WechatAuthorizationException) {
            showMessage(context, error.message ?: "微信授权失败")
        } catch (error: BackendException) {
            showMessage(context, error.message ?: "绑定失败")
            // Incrementing the counter reruns the profile effect with force = true, so the rows
            // show the server's current bindings.
            if (error.status == 409) profileReload.value += 1
        } catch (_: Exception) {
            // Any other failure, such as a network or parsing error, gets one generic message.
            showMessage(context, "无法连接服务，请稍后再试")
        } finally {
            wechatBusy.value = false
        }
    }
}

/**
 * Draws one binding row. A bound row has no click handler, and an unbound one is clickable only
 * when enabled. Text is 已绑定 when bound, 正在授权… when loading, else 未绑定; it is grey when bound or
 * disabled. Example: during WeChat authorization the WeChat row shows grey 正在授权… with no chevron,
 * and the phone row shows grey 未绑定 with a chevron.
 */
@Composable
private fun BindingMethodRow(
    label: String,
    bound: Boolean,
    enabled: Boolean,
    loading: Boolean = false,
    onBind: () -> Unit,
    icon: @Composable () -> Unit
) {
    Row(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 58.dp)
        .then(if (bound) Modifier else Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onBind))
        .padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Text(label, Modifier.weight(1f).padding(start = 12.dp), color = textPrimary, fontSize = 15.sp)
        Text(if (bound) "已绑定" else if (loading) "正在授权…" else "未绑定",
            color = if (bound || !enabled) textSecondary else primaryBlue,
            fontSize = 14.sp)
        if (!bound && !loading) Icon(Icons.Default.ChevronRight, null,
            modifier = Modifier.padding(start = 4.dp).size(18.dp),
            tint = primaryBlue)
    }
}

/**
 * Label on the left takes the remaining width, pushing the value to the right edge.
 */
@Composable
private fun InfoRow(label: String, value: String, valueColor: Color = textPrimary) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textSecondary,
            fontSize = 15.sp
        )
        Text(
            text = value,
            color = valueColor,
            fontSize = 15.sp
        )
    }
}

/**
 * The isNull check rejects fields holding JSON null, which can pass the blank test, and the blank
 * test covers missing or empty fields.
 */
private fun JSONObject.optionalText(name: String): String? =
    optString(name).takeIf { it.isNotBlank() && !isNull(name) }

/**
 * A null array counts as containing nothing, and each element is compared by its string form.
 */
private fun JSONArray?.contains(value: String): Boolean {
    if (this == null) return false
    return (0 until length()).any { optString(it) == value }
}

/**
 * Shows a short toast; used by the binding paths for success and error messages.
 */
internal fun showMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
