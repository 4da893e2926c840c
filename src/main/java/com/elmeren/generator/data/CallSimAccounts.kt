/*
 * Works out which SIM slot, subscription and telecom phone account a call log entry belongs to,
 * and writes the matching account columns into a CallLog ContentValues. Slots are numbered 1 and
 * 2, and 0 means no particular SIM. writeFields combines slot-to-subscription pairs from
 * subscriptions, the filtered phone accounts from TelecomManager and the ready slots from
 * availableSlots. It matches them by subscription id, or by position through fallbackAccount.
 * Huawei and Honor devices get a zero-based slot index as account id, and some other brands get an
 * extra simid column.
 */
package com.elmeren.generator.data

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CallLog
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.elmeren.generator.data.recording.XiaomiCallRecordingTool

object CallSimAccounts {
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Maps one-based slot numbers to subscription ids and keeps only slot indices 0 and 1, so a
     * SIM at index 1 with subscription id 3 yields 2 to 3. Missing permission, a null manager or
     * any exception gives an empty map, which callers read as no active SIM.
     */
    private fun subscriptions(context: Context): Map<Int, Int> {
        if (!hasPermission(context)) return emptyMap()
        return runCatching {
            val manager = context.getSystemService(SubscriptionManager::class.java)
            (manager?.activeSubscriptionInfoList ?: emptyList())
                .filter { it.simSlotIndex in 0..1 }
                .associate { it.simSlotIndex + 1 to it.subscriptionId }
        }.getOrDefault(emptyMap())
    }

    /**
     * Returns null when the slot has no active subscription or its id is negative.
     */
    fun subscriptionIdForSlot(context: Context, slot: Int): Int? =
        subscriptions(context)[slot]?.takeIf { it >= 0 }

    /**
     * Returns the active slots in ascending order. Only when none are active and the API level is
     * at least O does it probe SIM states, turning slots 1 and 2 into indices 0 and 1 and treating
     * a failed probe as not ready.
     */
    fun availableSlots(context: Context): List<Int> {
        val activeSlots = subscriptions(context).keys
        if (activeSlots.isNotEmpty()) return activeSlots.sorted()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()

        val manager = context.getSystemService(TelephonyManager::class.java) ?: return emptyList()
        return (1..2).filter { slot ->
            runCatching {
                manager.getSimState(slot - 1) == TelephonyManager.SIM_STATE_READY
            }.getOrDefault(false)
        }
    }

    /**
     * True means the entry may be written: either the columns were filled, or slot 0 needs none.
     * After a runtime exception only slot 0 succeeds, and values may already hold columns put
     * before the failure.
     */
    fun writeFields(context: Context, values: ContentValues, slot: Int): Boolean {
        if (!hasPermission(context)) {
            // 未授权 READ_PHONE_STATE 时无法确定 SIM 槽位，只有未绑定 SIM 的一侧（slot == 0）视为成功。
            return slot == 0
        }
        return try {
            val telecom = context.getSystemService(TelecomManager::class.java)
                ?: return slot == 0
            val subscriptionIds = subscriptions(context)
            val canReadPhoneAccounts = Build.VERSION.SDK_INT < 31 ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_NUMBERS,
                ) == PackageManager.PERMISSION_GRANTED
            // Accounts registered by com.android.phone are kept without a lookup. Other accounts
            // stay only when their PhoneAccount can be read and carries the SIM subscription
            // capability.
            val accounts = telecom.callCapablePhoneAccounts
                ?.filter { handle ->
                    if (handle.componentName.packageName == "com.android.phone") {
                        true
                    } else if (!canReadPhoneAccounts) {
                        false
                    } else {
                        telecom.getPhoneAccount(handle)
                            ?.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                            ?: false
                    }
                }
                .orEmpty()
            val activeSlots = availableSlots(context)
            // A numbered slot matches the account whose id equals its subscription id as text, so
            // slot 2 with subscription 3 picks id "3". If none matches, fallbackAccount tries a
            // positional match.
            val account = if (slot != 0) {
                val subscriptionId = subscriptionIds[slot]?.toString()
                accounts.firstOrNull { it.id == subscriptionId }
                    ?: fallbackAccount(slot, activeSlots, accounts, subscriptionIds)
            } else {
                val defaultAccount = telecom.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL)
                // The default outgoing account counts only if it survived the filter. Otherwise a
                // lone account is used, and zero or several accounts give null.
                defaultAccount?.takeIf { it in accounts } ?: accounts.singleOrNull()
            }
            val useVendorSubscriptionId = XiaomiCallRecordingTool.isHuaweiDevice() ||
                XiaomiCallRecordingTool.isHonorDevice()

            if (account == null) {
                if (slot == 0) return true
                // Without an account, only Huawei or Honor devices with the slot active still
                // succeed. They store the zero-based slot as account id, plus the component name
                // when all filtered accounts share one component.
                if (!useVendorSubscriptionId || slot !in activeSlots) return false
                values.put(CallLog.Calls.PHONE_ACCOUNT_ID, slot - 1)
                accounts
                    .map { it.componentName }
                    .distinct()
                    .singleOrNull()
                    ?.let { component ->
                        values.put(
                            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
                            component.flattenToString(),
                        )
                    }
                return true
            }

            values.put(CallLog.Calls.PHONE_ACCOUNT_ID, account.id)
            values.put(
                CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
                account.componentName.flattenToString(),
            )
            if (useVendorSubscriptionId) {
                // This overwrites the account id put above. For slot 0 the slot is found by
                // subscription id: account id "5" with the map 1 to 5 gives slot 1, stored as 0.
                // With no match the only active slot is used, and otherwise the earlier id stays.
                val vendorSlot = if (slot == 0) {
                    subscriptionIds.entries
                        .firstOrNull { (_, subscriptionId) ->
                            subscriptionId.toString() == account.id
                        }?.key
                        ?: activeSlots.singleOrNull()
                } else {
                    slot
                }
                vendorSlot?.let { values.put(CallLog.Calls.PHONE_ACCOUNT_ID, it - 1) }
            } else {
                if (canReadPhoneAccounts) {
                    // Stores the scheme-specific part of the account address, such as the number
                    // of a tel URI.
                    telecom.getPhoneAccount(account)
                        ?.address
                        ?.schemeSpecificPart
                        ?.let { values.put(CallLog.Calls.PHONE_ACCOUNT_ADDRESS, it) }
                }
                val manufacturer = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
                if (XiaomiCallRecordingTool.isXiaomiDevice() ||
                    XiaomiCallRecordingTool.isVivoDevice() ||
                    XiaomiCallRecordingTool.isOppoDevice() ||
                    "oneplus" in manufacturer
                ) {
                    // 这些厂商的通话记录使用 simid 列：取账户 id，无法解析为数字时退回槽位号。
                    val nativeSimId = account.id.toIntOrNull() ?: slot
                    values.put("simid", nativeSimId)
                }
            }
            true
        } catch (e: RuntimeException) {
            slot == 0
        }
    }

    /**
     * A positional match, used only when the numbers of active slots and accounts are equal: with
     * slots [1, 2] and two accounts, slot 2 takes the second account. An inactive slot gives index
     * -1 and so null, and an account holding another slot's subscription id is rejected.
     */
    private fun fallbackAccount(
        slot: Int,
        activeSlots: List<Int>,
        accounts: List<PhoneAccountHandle>,
        subscriptionIds: Map<Int, Int>,
    ): PhoneAccountHandle? {
        if (activeSlots.size != accounts.size) return null
        val account = accounts.getOrNull(activeSlots.indexOf(slot)) ?: return null
        val mappedToAnotherSlot = subscriptionIds.any { (candidateSlot, subscriptionId) ->
            candidateSlot != slot && subscriptionId.toString() == account.id
        }
        return account.takeUnless { mappedToAnotherSlot }
    }
}
