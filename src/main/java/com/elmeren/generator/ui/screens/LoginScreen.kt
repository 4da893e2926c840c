/*
 * Renders a phone-and-SMS login form with guest and WeChat sign-in as alternatives, and sends
 * every backend call through `request`, which allows one call at a time and requires the agreement
 * checkbox. The composable owns the screen state and passes the same MutableState holders to the
 * top-level helpers, so coroutines started by those helpers can update the UI after the click
 * handler returns. The phone path goes from an image captcha, to a dialog where the captcha is
 * answered, to a login button that only proceeds when a verification id exists for the number now
 * typed. On startup the one-shot effect may open a guest consent dialog or sign in as a guest
 * directly. Errors for a closed or unavailable account clear the captcha, verification and
 * countdown state so the flow starts over.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elmeren.generator.R
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.WechatAuthorizationException
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.ui.components.RefreshableSmsCaptcha
import com.elmeren.generator.ui.components.smsRetrySeconds
import com.elmeren.generator.ui.theme.backgroundTop
import com.elmeren.generator.ui.theme.primaryBlue
import com.elmeren.generator.ui.theme.primaryBlueDark
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Entry composable for the login screen; finishStartup is called at most once per entry into
 * composition, and only when startupPending is true at first composition; onLoginSuccess is called
 * only after a sign-in call returns without throwing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(
    reviewMode: Boolean,
    startupPending: Boolean,
    finishStartup: () -> Unit,
    onLoginSuccess: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenUserAgreement: () -> Unit,
) {
    val context = LocalContext.current
    // Read once per Context and kept across recompositions; a login made on this screen does not
    // refresh these values until the Context changes.
    val previousLogin = remember(context) { UserSessionStore.lastLoginType(context) }
    val previousLoginHint = remember(context) { UserSessionStore.lastLoginHint(context) }
    // Holders are kept as MutableState objects so the helpers below can write them; the `by`
    // delegates are only for reading inside this composable.
    val phoneState = rememberSaveable { mutableStateOf("") }
    val phone by phoneState
    var smsCode by rememberSaveable { mutableStateOf("") }
    val agreedState = rememberSaveable { mutableStateOf(false) }
    var agreed by agreedState
    // Reset to 0L after a successful phone login and when the backend reports the account as
    // closed or unavailable.
    val retryAtState = rememberSaveable { mutableStateOf(0L) }
    var retryAt by retryAtState
    val retryMobileState = rememberSaveable { mutableStateOf<String?>(null) }
    val retryMobile by retryMobileState
    // The resend countdown only applies to the number the last code was sent to.
    val countdown = smsRetrySeconds(if (phone == retryMobile) retryAt else 0L)
    val verificationIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val verificationId by verificationIdState
    val verificationMobileState = rememberSaveable { mutableStateOf<String?>(null) }
    val verificationMobile by verificationMobileState
    // Captcha, answer and busy use plain remember, so they reset when the activity is recreated,
    // while phone, code, agreement, countdown and verification binding are saveable and survive
    // it.
    val captchaState = remember { mutableStateOf<JSONObject?>(null) }
    var captcha by captchaState
    val answerState = remember { mutableStateOf("") }
    var answer by answerState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val showGuestConsentState = rememberSaveable { mutableStateOf(false) }
    var showGuestConsent by showGuestConsentState
    val scope = rememberCoroutineScope()

    // Binds the shared state holders so call sites only pass the suspend action.
    fun request(action: suspend () -> Unit) =
        scope.request(busyState, agreedState, context, captchaState, verificationIdState, verificationMobileState, retryAtState, action)

    // Built again on each recomposition from the same holders; both the resend button and the
    // captcha refresh invoke it as `requestCaptcha()`.
    val requestCaptcha =
        RequestCaptchaAction(captchaState, answerState, scope, busyState, agreedState, context, verificationIdState, verificationMobileState, retryAtState)

    // Keyed on Unit, so it runs once per entry into composition, with startupPending and
    // previousLogin as they were at that first composition. With reviewMode true no guest step
    // happens. Without a previous login the consent dialog opens; after a guest login the guest
    // sign-in starts at once; any other previous login type leaves the form idle.
    LaunchedEffect(Unit) {
        if (startupPending) {
            finishStartup()
            if (!reviewMode) {
                if (previousLogin == null) {
                    // With no device id the dialog stays hidden, since guest login could not
                    // proceed anyway.
                    showGuestConsent = guestDeviceId(context) != null
                } else if (previousLogin == UserSessionStore.LoginType.GUEST) {
                    guestDeviceId(context)?.let {
                        // Must be set before signing in, because request rejects every call with
                        // the agreement toast while agreed is false.
                        agreed = true
                        signInGuest(context, it, busyState, onLoginSuccess, scope, agreedState, captchaState, verificationIdState, verificationMobileState, retryAtState)
                    }
                }
            }
        }
    }
    // Cancelling or dismissing only hides the dialog; the agreement checkbox is left as it was.
    if (showGuestConsent) {
        AlertDialog(
            onDismissRequest = { showGuestConsent = false },
            confirmButton = {
                TextButton(
                    onClick = GuestConsentAcceptedAction(showGuestConsentState, agreedState, context, busyState, onLoginSuccess, scope, captchaState, verificationIdState, verificationMobileState, retryAtState),
                ) { Text("同意并继续") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showGuestConsent = false
                }) { Text("取消") }
            },
            title = { Text("游客登录") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("同意后，App 将使用Android ID 摘要创建或登录游客账号。")
                    AgreementLink("《隐私协议》", onOpenPrivacy)
                    AgreementLink("《用户协议》", onOpenUserAgreement)
                }
            },
        )
    }

    // The dialog appears whenever a captcha JSON is present. It cannot be dismissed while busy, so
    // a send or refresh that is still running keeps its dialog. The send button needs exactly 5
    // characters.
    captcha?.let { activeCaptcha ->
        AlertDialog(
            onDismissRequest = {
                if (!busy) captcha = null
            },
            confirmButton = {
                TextButton(
                    onClick = SendSmsCodeAction(phoneState, activeCaptcha, answerState, retryMobileState, retryAtState, captchaState, verificationIdState, verificationMobileState, context, scope, busyState, agreedState),
                    enabled = !busy && answer.length == 5,
                ) { Text("发送验证码") }
            },
            dismissButton = {
                TextButton(onClick = { captcha = null }, enabled = !busy) { Text("取消") }
            },
            title = { Text("安全验证") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // getString throws a JSONException if the response lacks "image_base64";
                    // refreshing goes through the same busy and agreement gate as every other
                    // call.
                    RefreshableSmsCaptcha(
                        activeCaptcha.getString("image_base64"),
                        busy,
                        { requestCaptcha() },
                    )
                    // Keeps letters and digits and cuts the result to 5, even though a numeric
                    // keyboard is shown; for example, "ab-12c9" becomes "ab12c".
                    OutlinedTextField(
                        value = answer,
                        onValueChange = { answer = it.filter(Char::isLetterOrDigit).take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("请输入图中字符") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            },
        )
    }

    // Shared by the phone and SMS fields so both look the same.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = backgroundTop,
        unfocusedContainerColor = backgroundTop,
        cursorColor = primaryBlueDark,
        focusedBorderColor = primaryBlue,
        unfocusedBorderColor = Color(0xFFCEDBEB),
        focusedLabelColor = primaryBlueDark,
    )
    val fieldShape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.login_app_logo),
            contentDescription = null,
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(19.dp)),
        )
        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(R.string.app_name),
            color = textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))
        Card(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "手机号登录",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = SetPhoneNumberAction(phoneState),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    leadingIcon = { Icon(Icons.Default.Phone, null) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors,
                )
                // Keeps letters and digits, at most 6. The trailing button asks for a captcha only
                // when idle, with no countdown running and a phone of exactly 11 characters.
                OutlinedTextField(
                    value = smsCode,
                    onValueChange = {
                        smsCode = it.filter(Char::isLetterOrDigit).take(6)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("短信验证码") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    trailingIcon = {
                        TextButton(
                            onClick = { requestCaptcha() },
                            enabled = !busy && countdown == 0 && phone.length == 11,
                        ) { Text(if (countdown > 0) "${countdown}s" else "获取验证码") }
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This flag gates every backend call through request, not just phone login.
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = { agreed = it },
                        colors = CheckboxDefaults.colors(checkedColor = primaryBlueDark),
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.Start,
                        verticalArrangement = Arrangement.Center,
                        maxItemsInEachRow = Int.MAX_VALUE,
                    ) {
                        Text("阅读并同意", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                        AgreementLink("《隐私协议》", onOpenPrivacy)
                        AgreementLink("《用户协议》", onOpenUserAgreement)
                    }
                }
                // A code counts only for the number it was sent to: if the user edits the phone
                // after receiving a code, verificationMobile no longer matches and a new code must
                // be requested.
                Button(
                    onClick = {
                        val activeId = verificationId
                        if (activeId == null || verificationMobile != phone) {
                            showMessage(context, "请先获取验证码")
                        } else {
                            // retryAt is cleared only after signInPhone returns without throwing;
                            // on failure the countdown keeps running and request shows the error.
                            request {
                                UserSessionStore.signInPhone(context, phone, smsCode, activeId)
                                retryAt = 0L
                                onLoginSuccess()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !busy,
                    shape = fieldShape,
                    colors = ButtonDefaults.buttonColors(containerColor = primaryBlueDark),
                ) { Text("登录 / 注册", fontWeight = FontWeight.Medium) }
                // Shown only when the store returned a hint for a previous login.
                previousLoginHint?.let { hint ->
                    Text(
                        hint,
                        modifier = Modifier.fillMaxWidth(),
                        color = primaryBlueDark,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The guest button is omitted when reviewMode is true, while WeChat sign-in is always
            // offered; both share the row width equally through weight(1f).
            if (!reviewMode) {
                AlternativeLoginButton(
                    modifier = Modifier.weight(1f),
                    label = "游客登录",
                    icon = { Icon(Icons.Default.Person, null) },
                    onClick = {
                        retryGuestSignIn(context, busyState, onLoginSuccess, scope, agreedState, captchaState, verificationIdState, verificationMobileState, retryAtState)
                    },
                )
            }
            AlternativeLoginButton(
                modifier = Modifier.weight(1f),
                label = "微信登录",
                icon = { Icon(Icons.Default.Campaign, null) },
                onClick = {
                    request {
                        UserSessionStore.signInWechat(context)
                        onLoginSuccess()
                    }
                },
            )
        }
    }
}

// Runs a backend action while marked busy and reports failures as toasts.
internal fun CoroutineScope.request(
    busy: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    context: Context,
    captcha: MutableState<JSONObject?>,
    verificationId: MutableState<String?>,
    verificationMobile: MutableState<String?>,
    retryAt: MutableState<Long>,
    action: suspend () -> Unit,
) {
    // Only one backend call runs at a time. Every call, including the captcha fetch, requires
    // the agreement box to be checked first; the agreement toast shows whenever it is not.
    if (busy.value) return
    // Checked after the busy test, so a tap during a running call is ignored silently instead of
    // toasting about the agreement.
    if (!agreed.value) {
        showMessage(context, "请先阅读并同意隐私协议与用户协议")
        return
    }
    // Set synchronously before launching, so a second tap handled before the coroutine starts is
    // already rejected.
    busy.value = true
    launch {
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: BackendException) {
            // Both codes mean the account cannot be used: the captcha dialog closes, the
            // verification binding is dropped and the countdown is cleared, so the login button
            // will demand a new code.
            val unavailable = e.code == "ACCOUNT_CLOSED" || e.code == "ACCOUNT_UNAVAILABLE"
            if (unavailable) {
                captcha.value = null
                verificationId.value = null
                verificationMobile.value = null
                retryAt.value = 0L
            }
            showMessage(
                context,
                if (unavailable) {
                    "该账号已失效，无法使用"
                } else {
                    // Other backend errors show the server's message, with a generic fallback when
                    // it is null.
                    e.message ?: "请求失败"
                },
            )
        } catch (e: WechatAuthorizationException) {
            showMessage(context, e.message ?: "微信授权失败")
        } catch (e: Exception) {
            // Any other exception, such as a network failure or bad JSON, gets the same connection
            // message.
            showMessage(context, "无法连接服务，请稍后再试")
        } finally {
            // Runs on success, failure and cancellation alike, so the screen never stays locked as
            // busy.
            busy.value = false
        }
    }
}

/**
 * Adds no checks of its own; the busy and agreement gates come from request.
 */
internal fun signInGuest(
    context: Context,
    deviceId: String,
    busy: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    scope: CoroutineScope,
    agreed: MutableState<Boolean>,
    captcha: MutableState<JSONObject?>,
    verificationId: MutableState<String?>,
    verificationMobile: MutableState<String?>,
    retryAt: MutableState<Long>,
) {
    scope.request(busy, agreed, context, captcha, verificationId, verificationMobile, retryAt) {
        UserSessionStore.signInGuest(context, deviceId)
        onLoginSuccess()
    }
}

internal fun retryGuestSignIn(
    context: Context,
    busy: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    scope: CoroutineScope,
    agreed: MutableState<Boolean>,
    captcha: MutableState<JSONObject?>,
    verificationId: MutableState<String?>,
    verificationMobile: MutableState<String?>,
    retryAt: MutableState<Long>,
) {
    // Checked before the device id lookup, so a tap during a running call shows neither the device
    // toast nor the agreement toast.
    if (busy.value) return
    val deviceId = guestDeviceId(context)
    if (deviceId == null) {
        // When no device id is available the agreement is never checked and no call is made.
        showMessage(context, "设备ID获取失败，请使用其他登录方式")
        return
    }
    signInGuest(context, deviceId, busy, onLoginSuccess, scope, agreed, captcha, verificationId, verificationMobile, retryAt)
}

internal fun requestCaptcha(
    captcha: MutableState<JSONObject?>,
    answer: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    context: Context,
    verificationId: MutableState<String?>,
    verificationMobile: MutableState<String?>,
    retryAt: MutableState<Long>,
) {
    scope.request(busy, agreed, context, captcha, verificationId, verificationMobile, retryAt) {
        // Storing the response opens the captcha dialog; clearing the answer keeps an old answer
        // from being sent for a new image.
        captcha.value = BackendApi.call("POST", "/auth/challenges/image")
        answer.value = ""
    }
}

// Keeps the digits only, at most the 11 of a mobile number.
internal fun setPhoneNumber(phone: MutableState<String>, value: String) {
    phone.value = value.filter(Char::isDigit).take(11)
}

/**
 * The tapped character offset is ignored; any tap on the label calls onClick.
 */
@Composable
private fun AgreementLink(label: String, onClick: () -> Unit) =
    ClickableText(
        text = AnnotatedString(label),
        style = MaterialTheme.typography.bodySmall.copy(color = primaryBlueDark),
        onClick = { onClick() },
    )

/**
 * Fixed 52dp height with a one-line label so the two buttons in the row stay level.
 */
@Composable
private fun AlternativeLoginButton(
    modifier: Modifier,
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) = OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = textPrimary,
        ),
        border = BorderStroke(1.dp, Color(0xFFCEDBEB)),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Text(label, maxLines = 1)
        }
    }
