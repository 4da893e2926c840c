/*
 * Decides whether a generated SMS body needs the virtual-message suffix, then appends it. Sender
 * addresses are compared only after all non-digit characters are stripped. Beyond the sender
 * match, a body qualifies if it has six or more consecutive digits, digits directly before 元 or 万,
 * or if SmsGenerationPolicy.needsDisclaimer reports it.
 */
package com.elmeren.generator.data

/**
 * Digit-normalized official bank and carrier service numbers.
 * When [isOfficialServiceAddress] is true or the body looks sensitive, [bodyWithDisclaimerIfNeeded]
 * appends a virtual-sms suffix idempotently.
 */
object OfficialServiceSmsAddresses {

    const val VIRTUAL_SMS_DISCLAIMER_SUFFIX = "（此短信为虚拟生成，不可当真）"

    private val sixOrMoreDigits = Regex("\\d{6,}")

    private val digitsFollowedByYuanOrWan = Regex("\\d+[元万]")

    private val officialDigits: Set<String> = setOf(
        "95588", "106980095588", "106573095588", "106550595588",
        "95599", "1069095599", "10690955998",
        "95566", "106980095566", "106573095566", "106550595566",
        "95533", "106980095533", "106573095533",
        "95559", "106573095559", "106980095559",
        "95580", "10681295580", "10691395580", "106928595580",
        "95555", "1065795555", "106928595555", "106900195555",
        "95561", "106980095561", "106550595561", "1065795561",
        "95568", "106980095568", "106573095568",
        "95528", "106980095528", "106573095528",
        "95558", "106980095558", "106573095558",
        "95595", "106980095595", "106573095595",
        "95577", "106573095577", "106980095577",
        "95511", "106980095511", "106573095511",
        "10086", "1008612",
        "10085", "10080", "10010", "10016", "10015", "10000", "10001", "10005", "10099"
    )

    private fun bodyContainsDigitRunOverFive(body: String): Boolean = sixOrMoreDigits.containsMatchIn(body)

    private fun bodyHasDigitsFollowedByYuanOrWan(body: String): Boolean =
        digitsFollowedByYuanOrWan.containsMatchIn(body)

    fun digitsOnly(raw: String): String = raw.filter { it.isDigit() }

    fun isOfficialServiceAddress(rawAddress: String): Boolean {
        val d = digitsOnly(rawAddress)
        // An address with no digits at all, such as a purely alphabetic sender, never matches.
        if (d.isEmpty()) return false
        // The number is tried as given and also with a leading 0086 or 86 removed. For example,
        // "+86 10086" becomes 8610086 and then matches through 10086.
        val variants = buildSet {
            add(d)
            if (d.startsWith("0086") && d.length > 4) add(d.removePrefix("0086"))
            if (d.startsWith("86") && d.length > 2) add(d.removePrefix("86"))
        }
        return variants.any { it in officialDigits }
    }

    fun bodyWithDisclaimerIfNeeded(rawAddress: String, body: String): String {
        // The checks short-circuit left to right, so the policy check runs only when the address
        // and both regex tests fail.
        if (isOfficialServiceAddress(rawAddress) || bodyContainsDigitRunOverFive(body) ||
            bodyHasDigitsFollowedByYuanOrWan(body) || SmsGenerationPolicy.needsDisclaimer(body)
        ) {
            return appendDisclaimer(body)
        }
        return body
    }

    private fun appendDisclaimer(body: String): String {
        // Returning early when the suffix is already present keeps repeated calls from stacking
        // it.
        if (body.endsWith(VIRTUAL_SMS_DISCLAIMER_SUFFIX)) return body
        // A blank body is replaced by the suffix alone instead of keeping its whitespace.
        return if (body.isNotBlank()) "$body$VIRTUAL_SMS_DISCLAIMER_SUFFIX" else VIRTUAL_SMS_DISCLAIMER_SUFFIX
    }
}
