/*
 * The service stand-in's accounts: guest, phone and WeChat sign-in, sessions, image challenges, SMS
 * verifications (no SMS is sent: the random code is returned to the app), the profile, binding a
 * phone or WeChat to a guest account, and account deletion after its wait. Part of StubService.
 */
package service

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class Account(val id: String, val number: Long) {
    var guestDevice: String? = null
    var mobile: String? = null
    var wechat: String? = null
    var closed = false
    var lifetime = false
    var expiresAt = 0L
    /** A verified mobile waiting for POST /phone-bindings. */
    var pendingMobile: String? = null
    val trialUses = mutableMapOf<String, Int>()
    val member get() = lifetime || expiresAt > System.currentTimeMillis()
}

object Accounts {
    const val SMS_RESEND_SECONDS = 60
    const val DELETION_WAIT_SECONDS = 3
    private const val CHALLENGE_MS = 5 * 60_000L
    private const val VERIFICATION_MS = 10 * 60_000L
    private val random = SecureRandom()
    /**
     * The stub makes a fresh random app id, "wx" and 16 hex characters, each run. Real WeChat,
     * unlike this stub, fixes an app's AppID when the app is registered.
     */
    private val wechatAppId = "wx" + token().take(16)
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()

    private class Challenge(val answer: String, val account: Account? = null, val notBefore: Long = 0) {
        val created = System.currentTimeMillis()
    }
    private val challenges = mutableMapOf<String, Challenge>()

    private class Verification(val mobile: String, val code: String, val purpose: String, val account: Account?) {
        val created = System.currentTimeMillis()
        var used = false
    }
    private val verifications = mutableMapOf<String, Verification>()
    private val lastSms = mutableMapOf<String, Long>()

    fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

    fun route(request: Request): JSONObject {
        val body = request.json
        return when ("${request.method} ${request.path}") {
            "GET /v1/app/config" -> JSONObject()
                .put("review_mode", false)
                .put("review_call_preview", false)
                .put("review_sms_generation", false)
                .put("support_wechat_id", "service_support")
                .put("wechat_app_id", wechatAppId)
                .put("generation_menus", JSONObject().put("call_generate", "everyone").put("sms_generate", "everyone"))
            "POST /v1/auth/challenges/image" -> imageChallenge(null)
            "POST /v1/auth/challenges/sms" -> {
                val purpose = request.text("purpose")
                if (purpose != "sign_in" && purpose != "bind") throw Refusal(400, "INVALID_FIELD", "验证码用途无效")
                val account = if (purpose == "bind") caller(request) else null
                passChallenge(request.text("challenge_id"), request.text("challenge_answer"), null)
                val (id, code) = sendCode(request.text("mobile"), purpose, account)
                JSONObject().put("verification_id", id).put("retry_after", SMS_RESEND_SECONDS).put("development_code", code)
            }
            "POST /v1/auth/sessions/guest" -> {
                val device = request.text("guest_device_id").takeIf { it.isNotBlank() }
                    ?: throw Refusal(400, "INVALID_FIELD", "设备ID无效")
                session(accounts.find { it.guestDevice == device } ?: create { guestDevice = device })
            }
            "POST /v1/auth/sessions/phone" -> {
                val mobile = request.text("mobile")
                useCode(request.text("verification_id"), mobile, request.text("sms_code"), "sign_in", null)
                session(accounts.find { it.mobile == mobile } ?: create { this.mobile = mobile })
            }
            "POST /v1/auth/sessions/wechat" -> {
                // No WeChat to ask: the authorization code itself stands for the WeChat identity.
                val wechat = request.text("authorization_code")
                session(accounts.find { it.wechat == wechat } ?: create { this.wechat = wechat })
            }
            "DELETE /v1/auth/session" -> {
                caller(request)
                sessions.remove(request.token)
                JSONObject().put("revoked", true)
            }
            "GET /v1/me" -> profile(caller(request))
            "POST /v1/me/activity" -> {
                val account = caller(request)
                profile(account)
                    .put("sms_generation", Usage.restrictions(account, body.optString("sms_device_id")))
                    .apply { if (body.optBoolean("include_feedback_status")) put("feedback_status", Feedback.status(account)) }
            }
            "POST /v1/phone-verifications" -> {
                val account = caller(request)
                val captcha = body.getJSONObject("captcha")
                passChallenge(captcha.getString("challenge_id"), captcha.getString("answer"), null)
                val (id, code) = sendCode(request.text("mobile"), "bind", account)
                JSONObject().put("verification_id", id).put("retry_after_seconds", SMS_RESEND_SECONDS).put("test_code", code)
            }
            "POST /v1/phone-bindings/verify" -> {
                val account = caller(request)
                val mobile = request.text("mobile")
                useCode(request.text("verification_id"), mobile, request.text("sms_code"), "bind", account)
                account.pendingMobile = mobile
                JSONObject().put("verified", true)
            }
            "POST /v1/phone-bindings" -> {
                val account = caller(request)
                bind(account, account.pendingMobile ?: throw Refusal(400, "PHONE_NOT_VERIFIED", "请先验证手机号"), null)
            }
            "POST /v1/me/bindings/phone" -> {
                val account = caller(request)
                val mobile = request.text("mobile")
                useCode(request.text("verification_id"), mobile, request.text("sms_code"), "bind", account)
                bind(account, mobile, null)
            }
            "POST /v1/me/bindings/wechat" -> bind(caller(request), null, request.text("authorization_code"))
            "POST /v1/me/deletion/challenge" -> {
                val account = caller(request)
                imageChallenge(account, DELETION_WAIT_SECONDS).put("wait_seconds", DELETION_WAIT_SECONDS)
            }
            "POST /v1/me/deletion" -> {
                val account = caller(request)
                if (!body.optBoolean("confirmed")) throw Refusal(400, "NOT_CONFIRMED", "请确认注销")
                passChallenge(request.text("challenge_id"), request.text("challenge_answer"), account)
                account.closed = true
                sessions.values.removeAll { it === account }
                JSONObject().put("deleted", true)
            }
            else -> notFound(request)
        }
    }

    /** The signed-in account of the request's Bearer token. */
    fun caller(request: Request): Account =
        sessions[request.token]?.takeUnless { it.closed }
            ?: throw Refusal(401, "UNAUTHORIZED", "登录已失效，请重新登录")

    private fun create(setup: Account.() -> Unit): Account {
        var number: Long
        do number = 10_000_000L + random.nextInt(90_000_000) while (accounts.any { it.number == number })
        return Account(token().take(16), number).apply(setup).also(accounts::add)
    }

    private fun session(account: Account): JSONObject {
        if (account.closed) throw Refusal(403, "ACCOUNT_CLOSED", "该账号已注销")
        val token = token()
        sessions[token] = account
        return JSONObject().put("access_token", token).put("token_type", "Bearer").put("user", profile(account))
    }

    fun profile(account: Account): JSONObject {
        val methods = listOfNotNull(account.guestDevice?.let { "guest" }, account.mobile?.let { "phone" }, account.wechat?.let { "wechat" })
        val membership = JSONObject().put("active", account.member).put("lifetime", account.lifetime)
            // A guest member must bind a phone or WeChat so the membership can be recovered.
            .put("requires_recovery_binding", account.member && account.mobile == null && account.wechat == null)
        if (account.expiresAt > 0) membership.put("expires_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(account.expiresAt)))
        return JSONObject()
            .put("account_id", account.id)
            .put("user_id", account.number)
            .put("nickname", "用户")
            .put("membership", membership)
            .put("sign_in_methods", jsonArray(methods))
            .put("can_bind_identity", account.guestDevice != null && account.mobile == null && account.wechat == null)
            .apply {
                account.mobile?.let { put("phone_hint", it.take(3) + "****" + it.takeLast(4)) }
                account.wechat?.let { put("wechat_nickname", "微信用户") }
            }
    }

    private fun imageChallenge(account: Account?, waitSeconds: Int = 0): JSONObject {
        val id = token()
        val answer = digits(5)
        challenges[id] = Challenge(answer, account, System.currentTimeMillis() + waitSeconds * 1000L)
        return JSONObject().put("challenge_id", id).put("image_base64", Captcha.png(answer))
    }

    /** A challenge answers once, right or wrong; a deletion challenge is kept until its wait is over. */
    private fun passChallenge(id: String, answer: String, account: Account?) {
        val challenge = challenges[id]?.takeIf { it.account === account && System.currentTimeMillis() - it.created < CHALLENGE_MS }
            ?: throw Refusal(400, "CAPTCHA_EXPIRED", "图形验证码已失效，请刷新")
        val wait = challenge.notBefore - System.currentTimeMillis()
        if (wait > 0) throw Refusal(400, "DELETION_WAIT", "请在倒计时结束后再确认", ((wait + 999) / 1000).toInt())
        challenges.remove(id)
        if (challenge.answer != answer) throw Refusal(400, "CAPTCHA_INVALID", "图形验证码错误")
    }

    private fun sendCode(mobile: String, purpose: String, account: Account?): Pair<String, String> {
        if (!mobile.matches(Regex("1[3-9][0-9]{9}"))) throw Refusal(400, "MOBILE_INVALID", "手机号格式不正确")
        // One code a minute per number and purpose.
        val wait = (lastSms["$purpose:$mobile"] ?: 0L) + SMS_RESEND_SECONDS * 1000L - System.currentTimeMillis()
        if (wait > 0) throw Refusal(429, "SMS_TOO_FREQUENT", "发送过于频繁，请稍后再试", ((wait + 999) / 1000).toInt())
        lastSms["$purpose:$mobile"] = System.currentTimeMillis()
        val id = token()
        val code = digits(6)
        verifications[id] = Verification(mobile, code, purpose, account)
        return id to code
    }

    private fun useCode(id: String, mobile: String, code: String, purpose: String, account: Account?) {
        val verification = verifications[id]?.takeIf {
            !it.used && it.purpose == purpose && it.account === account && System.currentTimeMillis() - it.created < VERIFICATION_MS
        } ?: throw Refusal(400, "SMS_CODE_EXPIRED", "验证码已失效，请重新获取")
        if (verification.mobile != mobile || verification.code != code) throw Refusal(400, "SMS_CODE_INVALID", "短信验证码错误")
        verification.used = true
    }

    /** A guest account takes one phone or one WeChat, not held by another account. */
    private fun bind(account: Account, mobile: String?, wechat: String?): JSONObject {
        if (account.mobile != null || account.wechat != null) throw Refusal(409, "BINDING_EXISTS", "微信和手机号仅可绑定一种")
        if (accounts.any { it !== account && ((mobile != null && it.mobile == mobile) || (wechat != null && it.wechat == wechat)) }) {
            throw Refusal(409, "IDENTITY_IN_USE", if (mobile != null) "该手机号已绑定其他账号" else "该微信已绑定其他账号")
        }
        account.mobile = mobile
        account.wechat = wechat
        account.pendingMobile = null
        return profile(account)
    }
}
