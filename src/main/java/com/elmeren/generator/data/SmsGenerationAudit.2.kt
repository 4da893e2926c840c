package com.elmeren.generator.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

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
    // Lowercasing first lets either case of one id hash alike.
    val androidId = rawId?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{1,16}")) }
        ?: return null
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$scope:${androidId.padStart(16, '0')}".toByteArray())
    // Masking keeps negative bytes at two hex digits, so output is always 64 characters.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

/** trial 域设备策略 id。 */
fun devicePolicyId(context: Context): String? =
    androidDeviceDigest(context, "acmeapp-trial-v1")

/** guest 域设备 id。 */
fun guestDeviceId(context: Context): String? =
    androidDeviceDigest(context, "acmeapp-guest-v1")
