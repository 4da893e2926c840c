/*
 * Coordinates SMS generation with a backend by checking whether the account or the device is
 * blocked, keeping per-account consent locally, and reporting each batch before and after
 * generation. Block results are cached in private preferences under separate account and device
 * keys, which cachedBlocked reads without a network call. A batch starts with begin. Then, for
 * each target, attempted and optionally written are called by index, and finish reports every
 * target's state under the same request and device ids. Device ids are SHA-256 digests of
 * ANDROID_ID combined with a scope string, so one device yields a different id in each scope.
 */
package com.elmeren.generator.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

internal object SmsGenerationAudit {
    const val BLOCKED = "SMS_GENERATION_BLOCKED"

    private const val ConsentVersion = "review-v2:"

    private fun restrictionPrefs(context: Context) =
        context.getSharedPreferences("sms_generation_restrictions", Context.MODE_PRIVATE)

    private fun accountRestrictionKey(account: String) =
        "https://api.backend.example:account:$account"

    private fun deviceRestrictionKey(device: String) =
        "https://api.backend.example:device:$device"

    fun cachedBlocked(context: Context): Boolean {
        val prefs = restrictionPrefs(context)
        // A missing account or device id counts as not blocked for that part.
        val account = UserSessionStore.backendAccount(context)
            ?.let { prefs.getBoolean(accountRestrictionKey(it), false) } == true
        val device = devicePolicyId(context)
            ?.let { prefs.getBoolean(deviceRestrictionKey(it), false) } == true
        return account || device
    }

    fun updateRestrictions(context: Context, token: String, result: JSONObject): Boolean {
        val account = UserSessionStore.backendAccount(context)
        val device = devicePolicyId(context)
        // Both fields are required, and org.json's getBoolean throws JSONException when either is
        // missing.
        val blocked = result.getBoolean("account_blocked")
        val deviceBlocked = result.getBoolean("device_blocked")
        // The cache is written only while the token still matches the current session, so a reply
        // for an older login cannot overwrite it. The returned verdict does not depend on this
        // check.
        if (BackendApi.session(context) == token) {
            restrictionPrefs(context).edit().apply {
                account?.let { putBoolean(accountRestrictionKey(it), blocked) }
                device?.let { putBoolean(deviceRestrictionKey(it), deviceBlocked) }
            }.apply()
        }
        return blocked || deviceBlocked
    }

    suspend fun isBlocked(context: Context, token: String): Boolean {
        val device = devicePolicyId(context) ?: throw IOException("\u65e0\u6cd5\u8bc6\u522b\u8bbe\u5907")
        val result = request("/sms-generation/status", JSONObject().put("device_id", device), token)
        return updateRestrictions(context, token, result)
    }

    fun consent(context: Context): Boolean {
        // Without an account, consent is false and accept does nothing. The flag is keyed by the
        // prefix plus the account, so a different prefix makes earlier acceptances read as false.
        val account = UserSessionStore.backendAccount(context) ?: return false
        return context.getSharedPreferences("sms_generation_audit", Context.MODE_PRIVATE)
            .getBoolean(ConsentVersion + account, false)
    }

    fun accept(context: Context) {
        val account = UserSessionStore.backendAccount(context) ?: return
        context.getSharedPreferences("sms_generation_audit", Context.MODE_PRIVATE).edit()
            .putBoolean(ConsentVersion + account, true).apply()
    }

    suspend fun begin(context: Context, token: String, content: String, targets: List<BatchContact>): Batch {
        val device = devicePolicyId(context) ?: throw IOException("\u65e0\u6cd5\u8bc6\u522b\u8bbe\u5907")
        val batch = Batch(UUID.randomUUID().toString(), device, targets.size, token)
        val data = batch.fields()
            .put("channel", "baidu")
            .put("content", content)
            .put("targets", JSONArray().apply {
                targets.forEach {
                    put(
                        JSONObject()
                            .put("name", it.name)
                            .put("number", it.number)
                    )
                }
            })
        val result = request("/sms-generation/begin", data, token)
        // Any state other than pending aborts with an IOException, and no Batch is returned.
        if (result.getString("state") != "pending") throw IOException("\u77ed\u4fe1\u751f\u6210\u8bf7\u6c42\u5df2\u7ecf\u5904\u7406")
        return batch
    }

    // Retries once on transport errors; backend-reported errors are rethrown as is
    private suspend fun request(path: String, data: JSONObject, token: String): JSONObject {
        return try {
            BackendApi.call("POST", path, data, token, 4000)
        } catch (exception: IOException) {
            if (exception is BackendException) throw exception
            BackendApi.call("POST", path, data, token, 4000)
        }
    }

    class Batch internal constructor(
        private val id: String,
        private val device: String,
        size: Int,
        private val token: String
    ) {
        /**
         * Every target starts as not_attempted. attempted marks it failed until written overwrites
         * it, so a target left after attempted is reported as failed. Indexes must lie within the
         * targets list size.
         */
        private val results = MutableList(size) { "not_attempted" }

        fun fields(): JSONObject = JSONObject().put("request_id", id).put("device_id", device)

        fun attempted(index: Int) {
            results[index] = "failed"
        }

        fun written(index: Int) {
            results[index] = "written"
        }

        suspend fun finish() {
            request(
                "/sms-generation/finish",
                fields().put("results", JSONArray(results)),
                token
            )
        }
    }
}

// 设备策略哈希按域隔离：trial 和 guest 两条哈希域互不相同。
//
// 决定性：哈希只依赖 ANDROID_ID 与域字符串 —— 同设备同域恒定。
private fun androidDeviceDigest(context: Context, scope: String): String? {
    // 只接受 1~16 位十六进制的 ANDROID_ID，左补零到 16 位后与域字符串一起做 SHA-256。
    val rawId = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: SecurityException) {
        null
    }
    // Returns null when ANDROID_ID cannot be read or fails the check. Uppercase hex is accepted
    // because lowercasing comes first.
    val androidId = rawId?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{1,16}")) }
        ?: return null
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$scope:${androidId.padStart(16, '0')}".toByteArray())
    // Yields 64 lowercase hex characters, and masking with 0xFF stops negative bytes from
    // formatting as sign-extended values.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

/** trial 域设备策略 id。 */
fun devicePolicyId(context: Context): String? =
    androidDeviceDigest(context, "acmeapp-trial-v1")

/** guest 域设备 id。 */
fun guestDeviceId(context: Context): String? =
    androidDeviceDigest(context, "acmeapp-guest-v1")
