/*
 * Keeps the signed-in user's local profile in one private SharedPreferences file, separate from
 * the backend token that BackendApi holds. Each sign-in method posts a request, then hands the
 * JSON reply to saveBackendSession, which stores the token, identity, last-login hints and
 * membership in one edit. Later reads such as isLoggedIn, getMembershipStatus and displayUserId
 * check only these stored values. refreshBackendProfile merges a newer user object into the same
 * keys, and logout clears the login flag and membership but keeps the login type, label and hints,
 * so lastLoginHint still works after signing out.
 */
package com.elmeren.generator.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.random.Random
import org.json.JSONObject

object UserSessionStore {
    private const val PREFS = "call_record_generator_user"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PUBLIC_USER_ID = "backend_user_number"
    private const val KEY_LOGIN_TYPE = "login_type"
    private const val KEY_LOGIN_LABEL = "login_label"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_IS_VIP = "is_vip"
    private const val KEY_PHONE = "phone"
    private const val KEY_LAST_PHONE_HINT = "last_phone_hint"
    private const val KEY_LAST_WECHAT_NICKNAME = "last_wechat_nickname"
    private const val KEY_VIP_LIFETIME = "vip_lifetime"
    private const val KEY_VIP_BINDING_REQUIRED = "vip_binding_required"
    private const val KEY_VIP_EXPIRES_ON = "vip_expires_on"
    private const val KEY_VIP_EXPIRES_AT = "vip_expires_at"
    const val DEFAULT_LOGIN_LABEL = "游客登录"

    enum class LoginType(val label: String) {
        GUEST("游客登录"),
        WECHAT("微信登录"),
        PHONE("手机号登录")
    }

    fun getOrCreateUserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var userId = prefs.getString(KEY_USER_ID, null)
        // Any stored value that is not exactly eight digits is replaced; for example, a
        // seven-character "1234567" or "1234567a" triggers regeneration.
        if (userId.isNullOrBlank() || userId.length != 8 || userId.any { !it.isDigit() }) {
            userId = regenerateUserId(context)
        }
        return userId
    }

    fun regenerateUserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val userId = buildString {
            // Each of the eight characters is an independent digit from 0 to 9, so leading zeros
            // such as "04719263" are possible.
            repeat(8) {
                append(Random.nextInt(0, 10))
            }
        }
        // apply() writes in the background, so the new id is returned before it reaches disk.
        prefs.edit().putString(KEY_USER_ID, userId).apply()
        return userId
    }

    /**
     * Both the local flag and a backend session must be present; logout clears both, and either
     * one alone reads as logged out.
     */
    fun isLoggedIn(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_IS_LOGGED_IN, false) &&
            BackendApi.session(context) != null

    fun getLoginLabel(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LOGIN_LABEL, DEFAULT_LOGIN_LABEL) ?: DEFAULT_LOGIN_LABEL

    fun getLoginType(context: Context): LoginType =
        lastLoginType(context) ?: LoginType.GUEST

    internal fun lastLoginType(context: Context): LoginType? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Matches the stored enum name; a missing or unrecognised value gives null instead of
        // throwing.
        return LoginType.entries.firstOrNull { it.name == prefs.getString(KEY_LOGIN_TYPE, null) }
    }

    internal fun lastLoginHint(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return when (lastLoginType(context)) {
            LoginType.PHONE -> {
                // A stored hint is used only if it already has the masked form; otherwise the raw
                // phone is masked here.
                val phone = prefs.getString(KEY_LAST_PHONE_HINT, null)
                    ?.takeIf(::isMaskedPhone)
                    ?: maskPhone(prefs.getString(KEY_PHONE, null))
                phone?.let { "上次是手机号登录，$it" } ?: "上次是手机号登录"
            }
            LoginType.WECHAT -> {
                // The saved WeChat nickname wins; otherwise the login label is used unless it is
                // only the generic WeChat label.
                val nickname = prefs.getString(KEY_LAST_WECHAT_NICKNAME, null)
                    ?: prefs.getString(KEY_LOGIN_LABEL, null)
                    ?.takeIf { it != LoginType.WECHAT.label }
                nickname?.let { "上次是微信登录，昵称为：$it" } ?: "上次是微信登录"
            }
            LoginType.GUEST -> "上次是游客登录"
            // Null means no login has ever been saved, so no hint is shown.
            null -> null
        }
    }

    private fun isMaskedPhone(value: String): Boolean =
        value.matches(Regex("[0-9]{3}\\*{4}[0-9]{4}"))

    /**
     * Only an 11-digit number is masked, for example "13812345678" becomes "138****5678"; anything
     * else gives null.
     */
    private fun maskPhone(value: String?): String? =
        value
            ?.takeIf { it.matches(Regex("[0-9]{11}")) }
            ?.let { "${it.take(3)}****${it.takeLast(4)}" }

    internal suspend fun signInGuest(context: Context, deviceId: String) {
        val body = JSONObject()
            .put("guest_device_id", deviceId)
            .put("client_info", BackendApi.clientInfo(context))
        // If the call throws, saveBackendSession never runs and the stored profile stays
        // unchanged.
        saveBackendSession(context, LoginType.GUEST, BackendApi.call("POST", "/auth/sessions/guest", body))
    }

    /**
     * verificationId is the one the SMS code was sent with; the mobile is kept so the last-login hint
     * can mask it.
     */
    internal suspend fun signInPhone(context: Context, mobile: String, smsCode: String, verificationId: String) {
        val body = JSONObject()
            .put("mobile", mobile)
            .put("verification_id", verificationId)
            .put("sms_code", smsCode)
            .put("client_info", BackendApi.clientInfo(context))
        saveBackendSession(context, LoginType.PHONE, BackendApi.call("POST", "/auth/sessions/phone", body), mobile)
    }

    /** Throws WechatAuthorizationException when WeChat is missing, refused or cancelled. */
    internal suspend fun signInWechat(context: Context) {
        // The WeChat code is requested before any network call, so a refused authorisation never
        // reaches the backend.
        val body = JSONObject()
            .put("authorization_code", WechatAuthorization.requestCode(context))
            .put("client_info", BackendApi.clientInfo(context))
        saveBackendSession(context, LoginType.WECHAT, BackendApi.call("POST", "/auth/sessions/wechat", body))
    }

    fun isVipMember(context: Context): Boolean =
        getMembershipStatus(context).isActive

    internal fun getMembershipStatus(context: Context): MembershipStatus {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lifetime = prefs.getBoolean(KEY_VIP_LIFETIME, false)
        val expiresAt = prefs.getLong(KEY_VIP_EXPIRES_AT, 0L)
        // A positive expiry timestamp on a non-lifetime membership takes precedence over the
        // stored active flag and date string.
        if (!lifetime && expiresAt > 0L) return membershipWithExpiry(expiresAt)
        val active = prefs.getBoolean(KEY_IS_VIP, false)
        val expiresOn = prefs.getString(KEY_VIP_EXPIRES_ON, null)
            ?.takeIf(::isMembershipDate)
        return resolveMembershipStatus(active, lifetime, expiresOn, membershipToday())
    }

    /**
     * This returns three states: true, false, or null when the server reply left the field out.
     */
    internal fun membershipBindingRequired(context: Context): Boolean? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return if (prefs.contains(KEY_VIP_BINDING_REQUIRED)) {
            prefs.getBoolean(KEY_VIP_BINDING_REQUIRED, false)
        } else {
            null
        }
    }

    fun getMemberStatusText(context: Context): String =
        if (isVipMember(context)) "VIP 会员" else "普通用户"

    fun getPhone(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PHONE, null)
            ?.takeIf { it.isNotBlank() }

    private fun writeMembership(
        editor: SharedPreferences.Editor,
        membership: JSONObject
    ): SharedPreferences.Editor {
        // The active and lifetime fields are read with getBoolean, which throws JSONException if
        // either is missing; this happens before the caller calls apply, so nothing from this edit
        // is written.
        val expiresAt = serverMembershipExpiry(membership.optString("expires_at"))
        editor.putBoolean(KEY_IS_VIP, membership.getBoolean("active"))
            .putBoolean(KEY_VIP_LIFETIME, membership.getBoolean("lifetime"))
        if (membership.has("requires_recovery_binding")) {
            editor.putBoolean(
                KEY_VIP_BINDING_REQUIRED,
                membership.getBoolean("requires_recovery_binding")
            )
        } else {
            editor.remove(KEY_VIP_BINDING_REQUIRED)
        }
        if (expiresAt == null) editor.remove(KEY_VIP_EXPIRES_AT)
        else editor.putLong(KEY_VIP_EXPIRES_AT, expiresAt)
        // The date-string key is always dropped, so getMembershipStatus relies on the timestamp or
        // falls back to the flags.
        return editor.remove(KEY_VIP_EXPIRES_ON)
    }

    internal fun saveBackendSession(
        context: Context,
        type: LoginType,
        response: JSONObject,
        mobile: String? = null
    ) {
        // These required fields throw before anything is saved if the reply lacks them.
        val user = response.getJSONObject("user")
        val accountId = user.getString("account_id")
        val membership = user.getJSONObject("membership")
        val hint = user.optString("phone_hint")
            .takeIf(::isMaskedPhone)
            ?: maskPhone(mobile)
        // The literal text "null" is rejected along with blanks, so a JSON null nickname is not
        // stored as a name.
        val nickname = user.optString("wechat_nickname")
            .takeIf { it.isNotBlank() && it != "null" }
        BackendApi.saveSession(context, response.getString("access_token"))
        // Putting null through SharedPreferences removes the key, so a guest or WeChat login
        // clears any earlier phone, and a login of another type clears the phone hint or nickname
        // that belongs to a different type.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("backend_account", accountId)
            .putString(KEY_PUBLIC_USER_ID, publicUserNumber(user))
            .putString(KEY_LOGIN_TYPE, type.name)
            .putString(
                KEY_LOGIN_LABEL,
                user.optString("nickname").takeUnless { it.isBlank() || it == "用户" }
                    ?: user.optString("phone_hint", type.label)
            )
            .putString(KEY_PHONE, mobile)
            .putString(KEY_LAST_PHONE_HINT, hint.takeIf { type == LoginType.PHONE })
            .putString(KEY_LAST_WECHAT_NICKNAME, nickname.takeIf { type == LoginType.WECHAT })
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .let { writeMembership(it, membership).apply() }
    }

    internal fun backendAccount(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("backend_account", null)

    internal fun displayUserId(context: Context): String =
        if (!isLoggedIn(context)) {
            "—"
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PUBLIC_USER_ID, null)
                ?: "—"
        }

    /**
     * optLong gives 0 when the field is absent, so the result is null then; 999999 also gives
     * null, while 1000000 gives "1000000".
     */
    private fun publicUserNumber(user: JSONObject): String? =
        user.optLong("user_id").takeIf { it >= 1_000_000L }?.toString()

    internal fun refreshBackendProfile(context: Context, user: JSONObject): Boolean {
        // The update is ignored for a different account or once logged out, so a stale reply
        // cannot overwrite another user's data.
        if (backendAccount(context) != user.getString("account_id") || !isLoggedIn(context)) {
            return false
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The old status is captured before writing, so the comparison in the return value
        // reflects this update.
        val oldStatus = getMembershipStatus(context)
        val oldActive = prefs.getBoolean(KEY_IS_VIP, false)
        val membership = user.getJSONObject("membership")
        // This is a separate edit from the label and number edit below, so membership is stored
        // even if nothing else changes.
        prefs.edit().let { writeMembership(it, membership).apply() }

        val nickname = user.optString("nickname")
            .takeIf { it.isNotBlank() && it != "用户" }
            ?: user.optString("phone_hint")
                .takeIf { it.isNotBlank() && it != "null" }
            ?: getLoginType(context).label
        val nicknameChanged = getLoginLabel(context) != nickname
        val userNumber = publicUserNumber(user)
        // displayUserId returns "—" when no number is stored, so any valid server number counts as
        // a change then.
        val userNumberChanged = userNumber != null && userNumber != displayUserId(context)
        if (nicknameChanged || userNumberChanged) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
                if (nicknameChanged) putString(KEY_LOGIN_LABEL, nickname)
                if (userNumberChanged) putString(KEY_PUBLIC_USER_ID, userNumber)
            }.apply()
        }
        // The result is true when any visible value changed, for example a new nickname or an
        // expiry that alters the computed status.
        return nicknameChanged ||
            userNumberChanged ||
            oldActive != membership.getBoolean("active") ||
            oldStatus != getMembershipStatus(context)
    }

    /**
     * The user id, account, login type, label and hints are kept; only the session and membership
     * state are cleared.
     */
    fun logout(context: Context) {
        BackendApi.clearSession(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .putBoolean(KEY_IS_VIP, false)
            .remove(KEY_VIP_LIFETIME)
            .remove(KEY_VIP_BINDING_REQUIRED)
            .remove(KEY_VIP_EXPIRES_ON)
            .remove(KEY_VIP_EXPIRES_AT)
            .apply()
    }
}
