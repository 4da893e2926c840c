/*
 * Names the bundled legal text assets and reads any of them as UTF-8 text. Three of them can also
 * be mapped to an online https address taken from string resources.
 */
package com.elmeren.generator.data

import android.content.Context
import android.net.Uri
import com.elmeren.generator.R

object LegalDocuments {
    const val PRIVACY_POLICY = "privacy_policy.txt"
    const val USER_AGREEMENT = "user_agreement.txt"
    const val MEMBERSHIP_AGREEMENT = "membership_agreement.txt"
    const val PERSONAL_INFORMATION_INVENTORY = "personal_information_inventory.txt"
    const val SDK_SHARING_INVENTORY = "sdk_sharing_inventory.txt"
    const val SMS_GENERATION_RULES = "sms_generation_rules.txt"

    /**
     * Reads the whole asset; use closes the reader even if reading throws, and a missing asset
     * makes open throw.
     */
    fun load(context: Context, assetFileName: String): String = context.assets.open(assetFileName)
        .bufferedReader(Charsets.UTF_8)
        .use { it.readText() }

    internal fun onlineUrl(context: Context, asset: String): String? {
        // Only three documents have URL resources; any other asset name returns null at once.
        val urlRes = when (asset) {
            PRIVACY_POLICY -> R.string.privacy_policy_h5_url
            USER_AGREEMENT -> R.string.user_agreement_h5_url
            MEMBERSHIP_AGREEMENT -> R.string.membership_agreement_h5_url
            else -> return null
        }
        val candidate = context.getString(urlRes).trim()
        val uri = Uri.parse(candidate)
        val host = uri.host
        // The trimmed resource value is returned in Uri form only when its scheme is exactly https
        // and it has a non-blank host; otherwise null.
        return uri.takeIf { it.scheme == "https" && !host.isNullOrBlank() }?.toString()
    }
}
