/*
 * The service stand-in's metering: free trials counted per account and feature against a limit,
 * SMS-generation records, the accounts and devices barred from SMS generation, the membership offer
 * and membership orders. Bars are set only through the stub-only path POST /stub/sms-generation/blocks
 * {"account_id"} or {"device_id"}, for runs and tests. Billing is not rebuilt: the stub takes no
 * payment, so every order stays unpaid. Part of StubService.
 */
package service

import org.json.JSONObject

object Usage {
    const val TRIAL_LIMIT = 3
    private val features = setOf("call_generate", "sms_generate", "sms_backup", "sms_restore", "contacts_backup", "contacts_restore")

    private class Reservation(val account: Account, val requestId: String, val feature: String) {
        val id = Accounts.token()
    }
    private val reservations = mutableListOf<Reservation>()

    private class SmsBatch(val account: Account, val device: String, val content: String, val targets: List<String>) {
        val size get() = targets.size
        var results: List<String>? = null
    }
    private val smsBatches = mutableMapOf<String, SmsBatch>()

    private class Plan(val id: String, val title: String, val price: String, val original: String?, val days: Int?, val description: String)
    private val plans = listOf(
        Plan("lifetime", "永久会员", "¥68", "¥198", null, "一次开通，永久使用全部功能"),
        Plan("year", "年度会员", "¥38", "¥98", 365, "365 天内使用全部功能"),
        Plan("month", "月度会员", "¥12", null, 31, "31 天内使用全部功能"),
    )

    /** An order the stub made; nothing here ever sets paid, since the stub takes no payment. */
    class Order(val id: String, val account: Account, val plan: String, val method: String) {
        var paid = false
        var granted = false
    }
    val orders = mutableListOf<Order>()

    // Barred account ids, and devices by the id the app sends as device_id and sms_device_id.
    private val blockedAccounts = mutableSetOf<String>()
    private val blockedDevices = mutableSetOf<String>()

    /** Whether the account or the device is barred from SMS generation. */
    fun restrictions(account: Account, device: String): JSONObject =
        JSONObject().put("account_blocked", account.id in blockedAccounts).put("device_blocked", device in blockedDevices)

    fun route(request: Request): JSONObject {
        if (request.method == "GET" && request.path == "/v1/membership/offer") return offer()
        val account = Accounts.caller(request)
        val body = request.json
        val order = Regex("/v1/membership/orders/([^/]+)(/confirm)?").matchEntire(request.path)
        if (order != null) return order(account, order.groupValues[1])
        return when ("${request.method} ${request.path}") {
            "POST /v1/trials/authorize" -> authorize(account, request.text("feature"), request.text("request_id"), body.isNull("device_id"))
            "POST /v1/trials/finish" -> {
                val requestId = request.text("request_id")
                val reservation = reservations.find { it.account === account && it.requestId == requestId }
                    ?: throw Refusal(404, "RESERVATION_NOT_FOUND", "试用记录不存在")
                reservations.remove(reservation)
                val used = body.getBoolean("used")
                if (used) account.trialUses.merge(reservation.feature, 1, Int::plus)
                JSONObject().put("state", if (used) "used" else "released")
            }
            "POST /v1/sms-generation/status" -> restrictions(account, request.text("device_id"))
            "POST /v1/sms-generation/begin" -> {
                val requestId = request.text("request_id")
                val targets = body.getJSONArray("targets")
                if (targets.length() == 0 || request.text("content").isBlank()) throw Refusal(400, "INVALID_FIELD", "短信内容或收件人为空")
                // A request id is taken once; a repeat is answered as already handled.
                if (requestId in smsBatches) return JSONObject().put("state", "duplicate")
                val numbers = List(targets.length()) { targets.getJSONObject(it).getString("number") }
                smsBatches[requestId] = SmsBatch(account, request.text("device_id"), request.text("content"), numbers)
                JSONObject().put("state", "pending")
            }
            "POST /v1/sms-generation/finish" -> {
                val batch = smsBatches[request.text("request_id")]?.takeIf { it.account === account && it.device == request.text("device_id") }
                    ?: throw Refusal(404, "SMS_BATCH_NOT_FOUND", "短信生成记录不存在")
                val results = body.getJSONArray("results")
                if (results.length() != batch.size) throw Refusal(400, "INVALID_FIELD", "结果数量与收件人不符")
                batch.results = List(results.length(), results::getString)
                JSONObject().put("state", "finished").put("written", batch.results!!.count { it == "written" })
            }
            "POST /v1/membership/orders" -> {
                val plan = plans.find { it.id == request.text("plan_id") } ?: throw Refusal(400, "PLAN_INVALID", "会员套餐不存在")
                val method = request.text("payment_method")
                if (method != "alipay" && method != "wechat") throw Refusal(400, "PAYMENT_METHOD_INVALID", "不支持的支付方式")
                val key = request.idempotencyKey
                val made = orders.find { key != null && it.id == key && it.account === account }
                    ?: Order(key ?: Accounts.token(), account, plan.id, method).also(orders::add)
                orderJson(made).put("payment", payment(made, plan))
            }
            else -> notFound(request)
        }
    }

    /** GET /stub/sms-generation: the caller's SMS-generation records, oldest first, for runs and tests. */
    fun smsGenerations(request: Request): JSONObject {
        val account = Accounts.caller(request)
        return JSONObject().put("items", jsonArray(smsBatches.filterValues { it.account === account }.map { (id, batch) ->
            JSONObject().put("request_id", id).put("content", batch.content).put("targets", jsonArray(batch.targets))
                .put("results", batch.results?.let(::jsonArray) ?: JSONObject.NULL)
        }))
    }

    /** POST /stub/sms-generation/blocks {"account_id"} or {"device_id"}: bars that account or device. */
    fun block(request: Request): JSONObject {
        if (request.method != "POST") notFound(request)
        if (request.json.has("account_id")) blockedAccounts += request.text("account_id") else blockedDevices += request.text("device_id")
        return JSONObject().put("blocked", true)
    }

    private fun authorize(account: Account, feature: String, requestId: String, noDevice: Boolean): JSONObject {
        if (feature !in features) throw Refusal(400, "FEATURE_INVALID", "未知功能")
        if (account.member) return JSONObject().put("allowed", true).put("unlimited", true)
        reservations.find { it.account === account && it.requestId == requestId }?.let {
            return JSONObject().put("allowed", true).put("reservation_id", it.id)
        }
        val taken = (account.trialUses[feature] ?: 0) + reservations.count { it.account === account && it.feature == feature }
        if (taken >= TRIAL_LIMIT) return JSONObject().put("allowed", false).put("reason", "limit_reached").put("remaining", 0)
        val answer = JSONObject().put("allowed", true).put("remaining", TRIAL_LIMIT - taken - 1)
        // Without a device the app sends no finish, so the use counts at once and nothing is reserved.
        if (noDevice) account.trialUses.merge(feature, 1, Int::plus)
        else answer.put("reservation_id", Reservation(account, requestId, feature).also(reservations::add).id)
        return answer
    }

    private fun offer() = JSONObject()
        .put("plans", jsonArray(plans.map {
            JSONObject().put("id", it.id).put("title", it.title).put("price_label", it.price)
                .put("original_price_label", it.original ?: JSONObject.NULL).put("lifetime", it.days == null)
                .put("description", it.description).put("subtitle", it.days?.let { days -> "$days 天" } ?: "永久有效")
        }))
        .put("payment_methods", jsonArray(listOf("alipay", "wechat")))

    /** GET /membership/orders/{id} and POST .../confirm: a paid order grants its plan once. */
    private fun order(account: Account, id: String): JSONObject {
        val order = orders.find { it.id == id && it.account === account } ?: throw Refusal(404, "ORDER_NOT_FOUND", "订单不存在")
        if (order.paid && !order.granted) {
            order.granted = true
            val days = plans.first { it.id == order.plan }.days
            if (days == null) account.lifetime = true
            else account.expiresAt = maxOf(account.expiresAt, System.currentTimeMillis()) + days * 86_400_000L
        }
        return orderJson(order).put("user", Accounts.profile(account))
    }

    private fun orderJson(order: Order) = JSONObject().put("order_id", order.id).put("plan_id", order.plan)
        .put("payment_method", order.method).put("paid", order.paid).put("status", if (order.paid) "paid" else "unpaid")

    /** What the app hands to Alipay's PayTask or to WeChat Pay's PayReq; no payment service reads it. */
    private fun payment(order: Order, plan: Plan) = if (order.method == "alipay") {
        JSONObject().put("order_string", "out_trade_no=${order.id}&subject=${plan.title}&total_amount=${plan.price.removePrefix("¥")}")
    } else {
        JSONObject().put("prepay_id", "prepay-${order.id}").put("partner_id", "stub").put("package", "Sign=WXPay")
            .put("nonce_str", Accounts.token().take(16)).put("timestamp", (System.currentTimeMillis() / 1000).toString())
            .put("sign", Accounts.token())
    }
}
