/*
 * Shows the membership centre and runs its purchase flow. An effect keyed on a reload counter
 * fetches the offer, membershipPlans parses its plans and the payment_methods list becomes the
 * accepted channels. The shown plan and method are derived on each recomposition, falling back to
 * the first entry. pay guards with paymentBusy and launches payOrder, which creates an order under
 * a reusable request key, pays it, then has the service confirm it. paymentBusy, lastOrderId and
 * requestKey are MutableState owned by the screen and shared by both steps; a WeChat order skips
 * confirmation until the recheck button runs it.
 */
package com.elmeren.generator.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.ContactPhone
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** Gold of the membership centre's rings, title and selected plan. */
internal val MemberAccent = Color(0xFFF5D898)

/**
 * Fixed list that renders as three benefit rows of icon, title and description, in this order.
 */
private val membershipBenefits = listOf(
    MembershipBenefit(Icons.Outlined.Phone, "通话模拟生成", "不限次数生成通话记录"),
    MembershipBenefit(Icons.Outlined.Sms, "短信生成与备份", "不限次数生成、备份和恢复短信"),
    MembershipBenefit(Icons.Outlined.ContactPhone, "通讯录备份", "不限次数备份和恢复联系人"),
)

/** The plans of GET /membership/offer; a plan missing a required field fails the whole offer. */
internal fun membershipPlans(offer: JSONObject): List<MembershipPlan> {
    // A missing "plans" array throws JSONException; the screen's effect catches it and shows the
    // retry button instead of plans.
    val plans = offer.getJSONArray("plans")
    // Plans keep the array's order. An empty array yields an empty list, so no plan is derived and
    // the pay button stays disabled.
    return List(plans.length()) { index ->
        val plan = plans.getJSONObject(index)
        // The isNull check catches an explicit JSON null, which optString would otherwise turn
        // into text, and isBlank drops an empty label; for example "original_price_label": null or
        // "" gives no struck-through price, while a real label is kept.
        MembershipPlan(
            id = plan.getString("id"),
            title = plan.getString("title"),
            priceLabel = plan.getString("price_label"),
            originalPriceLabel = plan.optString("original_price_label")
                .takeUnless { plan.isNull("original_price_label") || it.isBlank() },
            lifetime = plan.getBoolean("lifetime"),
            description = plan.getString("description"),
            subtitle = plan.getString("subtitle")
        )
    }
}

/**
 * Membership centre: the membership state, the benefits, the service's offer and the payment
 * methods it accepts. Paying creates an order, pays it and has the service confirm it.
 */
@Composable
fun MembershipScreen(
    navController: NavHostController,
    profileVersion: Int,
    supportWechat: String?,
    openPrivacy: () -> Unit,
    openMembershipAgreement: () -> Unit,
    onMembershipChanged: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on profileVersion, so the membership label and token are read again whenever the
    // caller bumps that version.
    val membership = remember(profileVersion) { UserSessionStore.getMembershipStatus(context) }
    val token = remember(profileVersion) { BackendApi.session(context) }
    // Null means the offer has not loaded yet, which the plan section shows as loading, apart from
    // an empty list.
    val plans = remember { mutableStateOf<List<MembershipPlan>?>(null) }
    val offerFailed = remember { mutableStateOf(false) }
    // A counter whose only job is to restart the offer effect when incremented.
    val offerReload = remember { mutableIntStateOf(0) }
    val paymentChannels = remember { mutableStateOf(emptySet<String>()) }
    val selectedPlanId = remember { SelectedPlanIdState() }
    val pickedPaymentMethod = remember { PickedPaymentMethodState() }
    val paymentBusy = remember { mutableStateOf(false) }
    val lastOrderId = remember { LastOrderIdState() }
    val requestKey = remember { RequestKeyState() }
    val showWechatSupport = remember { ShowWechatSupportState() }

    // Runs on first composition and again on each retry. offerFailed is cleared first, so when no
    // plans are held yet a retry shows the loading text.
    LaunchedEffect(offerReload.intValue) {
        offerFailed.value = false
        try {
            val offer = BackendApi.membershipOffer()
            plans.value = membershipPlans(offer)
            val methods = offer.getJSONArray("payment_methods")
            // Kotlin's toSet keeps the service's order and drops duplicates, which matters because
            // the first entry is the default method.
            paymentChannels.value = List(methods.length(), methods::getString).toSet()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or a new reload ends this run
            // instead of counting as a failed offer.
            throw error
        } catch (_: Exception) {
            // Network, service and parse errors all lead here. Plans may already be set if only
            // payment_methods was bad.
            offerFailed.value = true
        }
    }

    // Empty while loading or after a failure, so the derivations below give null.
    val offered = plans.value.orEmpty()
    // A choice holds only while its id is still offered; if "year" was picked but the offer now
    // lists "month" and "life", "month" is shown as selected.
    val plan = offered.find { it.id == selectedPlanId.value } ?: offered.firstOrNull()
    // Until a method is picked, the first one the service accepts is used.
    val method = pickedPaymentMethod.value?.takeIf { it in paymentChannels.value }
        ?: paymentChannels.value.firstOrNull()
    // The button below stays enabled without a token, so a signed-out tap gets the login toast
    // rather than nothing.
    val canPay = token != null && plan != null && method != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(membershipTopBarColor)
                .drawBehind(MembershipHeroBackground)
                .padding(start = 4.dp, end = 16.dp, bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
                }
                Text("会员中心", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.padding(start = 12.dp, top = 8.dp)) {
                Text("高级会员", color = MemberAccent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(membership.label, color = MemberAccent.copy(alpha = 0.8f), fontSize = 14.sp)
            }
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("会员权益", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            membershipBenefits.forEach { benefit ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(benefit.icon, contentDescription = null, tint = Color(0xFFB8893E), modifier = Modifier.size(26.dp))
                    Column {
                        Text(benefit.title, color = TextPrimary, fontSize = 15.sp)
                        Text(benefit.description, color = TextSecondary, fontSize = 12.sp)
                    }
                }
            }

            Text("选择套餐", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Failure wins over loading, and each plan row is marked selected by equality with the
            // derived plan, so the first plan is highlighted until another is tapped.
            when {
                // Bumping the counter relaunches the offer effect.
                offerFailed.value -> TextButton(onClick = { offerReload.intValue++ }) { Text("套餐加载失败，点击重试") }
                plans.value == null -> Text("加载中", color = TextSecondary)
                else -> offered.forEach { offer ->
                    MembershipPlanRow(offer, offer == plan, remember(offer) { SelectPlanAction(offer, selectedPlanId) })
                }
            }

            // The heading appears only when the service accepts some method; only "alipay" and
            // "wechat" get a row.
            if (paymentChannels.value.isNotEmpty()) {
                Text("支付方式", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            if ("alipay" in paymentChannels.value) {
                PaymentMethodRow("支付宝", method == "alipay", remember { SelectAlipayAction(pickedPaymentMethod) })
            }
            if ("wechat" in paymentChannels.value) {
                PaymentMethodRow("微信支付", method == "wechat", remember { SelectWechatPayAction(pickedPaymentMethod) })
            }

            Button(
                onClick = if (canPay) {
                    // canPay has already proven token, plan and method non-null, which the
                    // non-null assertions rely on.
                    PayAction(token!!, context, plan!!, method!!, scope, paymentBusy, lastOrderId,
                        paymentChannels, onMembershipChanged, requestKey)
                } else {
                    { Toast.makeText(context, "请先登录后开通会员", Toast.LENGTH_SHORT).show() }
                },
                enabled = !paymentBusy.value && plan != null && method != null,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF352618), contentColor = MemberAccent)
            ) {
                // The price is that of the derived plan, and blank while no plan is offered.
                Text(if (paymentBusy.value) "处理中…" else "立即开通 ${plan?.priceLabel.orEmpty()}", fontSize = 16.sp)
            }
            // An order that was paid outside the app (in WeChat) is confirmed again from here.
            if (lastOrderId.value != null && canPay) {
                // Shown while an order id is kept: after a WeChat order was handed off, or a
                // confirmation reported it unpaid. A confirmed payment clears the id and hides it.
                TextButton(
                    onClick = PayWithTokenAction(token!!, context, plan!!, method!!, scope, paymentBusy, lastOrderId,
                        paymentChannels, onMembershipChanged, requestKey),
                    enabled = !paymentBusy.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) { Text("我已完成支付，刷新会员状态") }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("开通即表示同意", color = TextSecondary, fontSize = 12.sp)
                TextButton(onClick = openMembershipAgreement) { Text("《会员服务协议》", fontSize = 12.sp) }
                TextButton(onClick = openPrivacy) { Text("《隐私协议》", fontSize = 12.sp) }
            }
            if (supportWechat != null) {
                TextButton(
                    onClick = remember { WechatSupportShowAction(showWechatSupport) },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) { Text("支付遇到问题？联系客服") }
            }
        }
    }

    // The dialog also needs a support id, matching the condition on the button that opens it.
    if (showWechatSupport.value && supportWechat != null) {
        val dismiss = remember { WechatSupportDismissAction(showWechatSupport) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("联系客服") },
            text = { Text("客服微信：$supportWechat") },
            confirmButton = {
                TextButton(onClick = WechatSupportOpenAction(context, supportWechat, showWechatSupport)) {
                    Text("复制并打开微信")
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } }
        )
    }
}

@Composable
private fun MembershipPlanRow(plan: MembershipPlan, selected: Boolean, onClick: () -> Unit) {
    // One shape is shared by border and background so the outline follows the filled corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) Color(0xFFB8893E) else Color(0xFFE3E3E3), shape)
            .background(if (selected) MemberAccent.copy(alpha = 0.25f) else Color.White, shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(plan.title, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("${plan.subtitle} · ${plan.description}", color = TextSecondary, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(plan.priceLabel, color = Color(0xFF8A5A14), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            plan.originalPriceLabel?.let {
                Text(it, color = TextSecondary, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
            }
        }
    }
}

@Composable
private fun PaymentMethodRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no onClick of its own, the radio button leaves the tap to the row, giving one click
        // target with the radio role.
        RadioButton(selected = selected, onClick = null)
        Text(label, color = TextPrimary, fontSize = 15.sp)
    }
}

/**
 * Buys selectedPlan: the service makes an order (requestKey keeps a retried request the same
 * order), the chosen method pays it, and the service confirms it; the membership it reports is
 * stored. With recheck the last order is only confirmed again. Ends with a toast saying how it went.
 */
internal fun pay(
    activeToken: String,
    context: Context,
    selectedPlan: MembershipPlan,
    selectedPaymentMethod: String,
    scope: CoroutineScope,
    paymentBusy: MutableState<Boolean>,
    lastOrderId: MutableState<String?>,
    paymentChannels: MutableState<Set<String>>,
    onMembershipChanged: () -> Unit,
    requestKey: MutableState<String?>,
    recheck: Boolean = false
) {
    // The flag is checked and set before the coroutine starts, so a second tap during a purchase
    // returns at once instead of creating a second order.
    if (paymentBusy.value) return
    paymentBusy.value = true
    scope.launch {
        // The toast text comes from whichever branch ends the attempt: payOrder's result or one of
        // the error messages below.
        val message = try {
            payOrder(activeToken, context, selectedPlan, selectedPaymentMethod, lastOrderId, onMembershipChanged, requestKey, recheck)
        } catch (error: CancellationException) {
            throw error
        } catch (error: BackendException) {
            // A method the service no longer accepts is no longer offered.
            if (error.code == "PAYMENT_METHOD_INVALID") paymentChannels.value -= selectedPaymentMethod
            // A 401 gets a sign-in message; other service errors show the service's own message,
            // or an empty toast when it has none.
            if (error.status == 401) "登录已失效，请重新登录" else error.message.orEmpty()
        } catch (_: IOException) {
            "网络异常，请稍后重试"
        } catch (_: JSONException) {
            "支付信息无效，请稍后重试"
        } finally {
            // Reset in finally so the button comes back after success, any caught error, and
            // cancellation alike.
            paymentBusy.value = false
        }
        // Not reached on cancellation, because that branch rethrows.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

private suspend fun payOrder(
    token: String,
    context: Context,
    plan: MembershipPlan,
    method: String,
    lastOrderId: MutableState<String?>,
    onMembershipChanged: () -> Unit,
    requestKey: MutableState<String?>,
    recheck: Boolean
): String {
    // With recheck and a kept order id, creation is skipped and only confirmation runs; without a
    // kept id, even a recheck creates a new order.
    val orderId = lastOrderId.value?.takeIf { recheck } ?: run {
        // A key left over from an attempt that failed before the service answered is sent again,
        // so the retry maps to the same order; otherwise a fresh UUID is stored.
        val key = requestKey.value ?: UUID.randomUUID().toString().also { requestKey.value = it }
        val order = BackendApi.call(
            "POST", "/membership/orders",
            JSONObject().put("plan_id", plan.id).put("payment_method", method),
            token, idempotencyKey = key
        )
        // The service has this order, so the next purchase asks for a new one.
        requestKey.value = null
        // Stored before payment starts, so the recheck button can still confirm this order if
        // payment leaves the app or fails.
        lastOrderId.value = order.getString("order_id")
        val payment = order.getJSONObject("payment")
        // Returning here skips the confirm call; the WeChat path is confirmed only later through
        // recheck.
        if (method == "wechat") {
            // WeChat answers outside the app; the order is confirmed from the recheck button.
            return sendWechatPay(context, payment) ?: "请在微信中完成支付，完成后点击“我已完成支付”"
        }
        // The other method pays with the service's order_string on the IO dispatcher. The context
        // must be an Activity here, or the cast throws.
        withContext(Dispatchers.IO) { payOrderId(context as Activity, payment.getString("order_string")) }
        // The run block's value, the new order's id, becomes orderId for the confirm call.
        order.getString("order_id")
    }
    // The service, not the payment app's answer, decides whether the order is paid.
    val confirmed = BackendApi.call("POST", "/membership/orders/$orderId/confirm", token = token)
    // The confirmation carries the account's user profile, which is saved whatever the payment
    // status.
    val user = confirmed.getJSONObject("user")
    BackendApi.rememberAccountProfile(token, user)
    // onMembershipChanged fires only when refreshBackendProfile reports true.
    if (UserSessionStore.refreshBackendProfile(context, user)) onMembershipChanged()
    // Any status other than "paid", including a missing one, keeps lastOrderId, so the recheck
    // button stays available.
    if (confirmed.optString("status") != "paid") return "支付未完成，会员未开通"
    lastOrderId.value = null
    return "会员已开通"
}

/** Hands the order to WeChat Pay; returns why it could not, or null once WeChat has it. */
private suspend fun sendWechatPay(context: Context, payment: JSONObject): String? {
    // A missing wechat_app_id comes back from optString as an empty string rather than throwing.
    val appId = BackendApi.appConfig().optString("wechat_app_id")
    val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
    try {
        // Without WeChat installed no request is built or sent, and this message becomes the
        // toast.
        if (!api.isWXAppInstalled) return "请先安装微信后再使用微信支付"
        // Every field comes from the order's payment object; a missing one throws JSONException,
        // which pay turns into its invalid-payment toast.
        val request = PayReq().apply {
            this.appId = appId
            partnerId = payment.getString("partner_id")
            prepayId = payment.getString("prepay_id")
            packageValue = payment.getString("package")
            nonceStr = payment.getString("nonce_str")
            timeStamp = payment.getString("timestamp")
            sign = payment.getString("sign")
        }
        // Registration is tried first; if it fails, the request is never sent, and either failure
        // gives the same message.
        if (!api.registerApp(appId) || !api.sendReq(request)) return "无法打开微信支付，请稍后重试"
        return null
    } finally {
        // Runs on every return and on exceptions, so the API object is detached however the
        // hand-off ends.
        api.detach()
    }
}
