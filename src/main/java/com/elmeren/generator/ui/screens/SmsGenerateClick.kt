/*
 * Holds the generate action of the SMS form together with small setters over its Compose state.
 * onGenerateClick reads the whole form from MutableState holders and stops at the first failing
 * check, either with a message or by raising a dialog flag. Only when every check passes does it
 * set isGenerating and launch a coroutine. That coroutine writes one record per target on the IO
 * dispatcher, updating the progress and counters the form reads, and always clears isGenerating
 * when it ends.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.CallSimAccounts
import com.elmeren.generator.data.ContactsHelper
import com.elmeren.generator.data.GeneratedContactSource
import com.elmeren.generator.data.SMS_MAX_INTERVAL_SECONDS
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.data.SmsGenerationAudit
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.data.sharedSmsBody
import com.elmeren.generator.data.smsBatchRecipients
import com.elmeren.generator.data.smsRecordTimes
import com.elmeren.generator.ui.components.TrialFeature
import com.elmeren.generator.ui.components.withDeviceTrial
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin accessors so callers can read or set these holders without touching value or intValue
 * themselves.
 */
internal fun isGenerating(isGenerating: MutableState<Boolean>): Boolean = isGenerating.value

internal fun setMode(mode: MutableIntState, value: Int) {
    mode.intValue = value
}

internal fun setSmsDirection(smsDirection: MutableIntState, value: Int) {
    smsDirection.intValue = value
}

internal fun setShowBatchSources(showBatchSources: MutableState<Boolean>, value: Boolean) {
    showBatchSources.value = value
}

internal fun setShowAuditNotice(showAuditNotice: MutableState<Boolean>, value: Boolean) {
    showAuditNotice.value = value
}

/**
 * The generate button: checks the form, then each thing writing needs in turn (the account's
 * audit notice, the chosen card's permission, the default-SMS role, the contact permissions),
 * showing the dialog for the first one missing; its confirmation runs this again. With all in
 * place the records are written behind the SMS trial, reported to the service's audit between
 * begin and finish. Direction 1 is received; send status 0 is sent, 1 failed.
 */
internal fun onGenerateClick(
    context: Context,
    navController: NavController,
    scope: CoroutineScope,
    isGenerating: MutableState<Boolean>,
    message: MutableState<String>,
    batchRecipients: List<BatchContact>,
    smsBlocked: Boolean,
    onBlockedChange: (Boolean) -> Unit,
    mode: MutableIntState,
    phoneNumber: MutableState<String>,
    showRestriction: MutableState<Boolean>,
    showAuditNotice: MutableState<Boolean>,
    contactName: MutableState<String>,
    randomInterval: MutableState<Boolean>,
    intervalMin: MutableIntState,
    intervalMax: MutableIntState,
    intervalText: MutableState<String>,
    intervalUnit: MutableState<SmsIntervalUnit>,
    smsTimeOption: MutableIntState,
    customSmsTimeMs: MutableLongState,
    selectedSlot: Int,
    showSimExplanation: MutableState<Boolean>,
    slots: MutableState<List<Int>>,
    showDefaultSmsRationaleDialog: MutableState<Boolean>,
    showWriteContactsExplanation: MutableState<Boolean>,
    smsBody: MutableState<String>,
    smsDirection: MutableIntState,
    sendStatus: MutableIntState,
    generationTotal: MutableIntState,
    progress: MutableIntState,
    recordsRequested: MutableIntState,
    recordsWritten: MutableIntState,
) {
    // isGenerating goes true just before the launch and back to false in the coroutine's finally,
    // so taps during a run do nothing.
    if (isGenerating.value) return
    if (smsBlocked) {
        showRestriction.value = true
        return
    }
    val batch = mode.intValue == 1
    // Single mode wraps the typed name and number in one BatchContact, so both modes go through
    // smsBatchRecipients; an empty result stops here.
    val targets = smsBatchRecipients(if (batch) batchRecipients else listOf(BatchContact(contactName.value, phoneNumber.value)))
    if (targets.isEmpty()) {
        message.value = if (batch) "请先导入联系人" else "请输入手机号码"
        return
    }
    if (smsBody.value.isBlank()) {
        message.value = "请输入短信内容"
        return
    }
    // Seconds between records, and the length of one unit of it.
    val (gap, unitSeconds) = when {
        // One message needs no gap: the range 0..0 with a one-second unit.
        !batch -> 0..0 to 1
        // Random gaps are counted in units of intervalUnit, so the range stays in units and
        // unitSeconds converts it.
        randomInterval.value -> intervalMin.intValue..intervalMax.intValue to intervalUnit.value.seconds
        else -> intervalText.value.trim().toIntOrNull()?.takeIf { it in 0..SMS_MAX_INTERVAL_SECONDS }?.let { it..it to 1 }
            ?: run {
                // Reached when the fixed interval is not a whole number in
                // 0..SMS_MAX_INTERVAL_SECONDS: " 30" trims and parses to 30..30 at one second per
                // unit, while "abc" or "-5" lands here. Because run is inline, return leaves
                // onGenerateClick itself.
                message.value = "请输入 0-$SMS_MAX_INTERVAL_SECONDS 秒的间隔"
                return
            }
    }
    // Option 3 is the custom time, and a negative stored time means none was picked.
    if (smsTimeOption.intValue == 3 && customSmsTimeMs.longValue < 0) {
        message.value = "请选择自定义时间"
        return
    }
    // The session is checked here to fail early; the coroutine reads it again and ends quietly if
    // it has gone.
    if (BackendApi.session(context) == null) {
        message.value = "请先登录后使用"
        return
    }
    if (!SmsGenerationAudit.consent(context)) {
        setShowAuditNotice(showAuditNotice, true)
        return
    }
    // Slot 0 stands for the default card, which needs neither the SIM permission nor a
    // subscription id.
    if (selectedSlot != 0 && !CallSimAccounts.hasPermission(context)) {
        showSimExplanation.value = true
        return
    }
    val subscriptionId = if (selectedSlot == 0) null else CallSimAccounts.subscriptionIdForSlot(context, selectedSlot)
    if (selectedSlot != 0 && subscriptionId == null) {
        // The slot list is refreshed so the form can offer the cards that are present now.
        slots.value = CallSimAccounts.availableSlots(context)
        message.value = "无法匹配所选电话卡，可切换到默认卡后重试"
        return
    }
    if (!SmsHelper.isDefaultSmsApp(context)) {
        showDefaultSmsRationaleDialog.value = true
        return
    }
    // Contact writing applies only when the setting is on and at least one target has a name; then
    // both READ_CONTACTS and WRITE_CONTACTS must be granted.
    val addContacts = SettingsStore.isAddToContactsEnabled(context) && targets.any { it.name.isNotBlank() }
    if (addContacts && listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS).any {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    ) {
        showWriteContactsExplanation.value = true
        return
    }

    val firstMillis = if (smsTimeOption.intValue == 3) {
        customSmsTimeMs.longValue
    } else {
        // If presetCallDelaySeconds returned 60, the first record would be 60,000 ms after now.
        System.currentTimeMillis() + presetCallDelaySeconds(smsTimeOption.intValue) * 1000L
    }
    // times holds one entry per target, read by the same index in the write loop.
    val times = smsRecordTimes(firstMillis, targets.size, gap, unitSeconds)
    // One body for the whole batch, with the disclaimer when any recipient's needs it.
    val body = sharedSmsBody(targets, smsBody.value)
    val incoming = smsDirection.intValue == 1
    val sent = sendStatus.intValue == 0
    // State is set before the launch, so the form shows 0 of targets.size at once.
    isGenerating.value = true
    generationTotal.intValue = targets.size
    progress.intValue = 0
    // Shared by the trial's restriction callback and the BLOCKED backend error, so both end the
    // same way.
    val restricted = {
        onBlockedChange(true)
        showRestriction.value = true
    }
    scope.launch {
        try {
            withDeviceTrial(context, navController, TrialFeature.SMS_GENERATE, onRestricted = restricted) { markUsed ->
                val token = BackendApi.session(context) ?: return@withDeviceTrial
                // The service's block check runs before an audit begins, so a blocked account
                // writes nothing.
                val blocked = SmsGenerationAudit.isBlocked(context, token)
                onBlockedChange(blocked)
                if (blocked) {
                    showRestriction.value = true
                    return@withDeviceTrial
                }
                // The audit is opened with the body and all targets before any record is written.
                val audit = SmsGenerationAudit.begin(context, token, body, targets)
                var written = 0
                try {
                    targets.forEachIndexed { index, target ->
                        audit.attempted(index)
                        val ok = withContext(Dispatchers.IO) {
                            // A contact is added only after its SMS was saved, the target has a
                            // name and no contact with that number exists yet, all on the IO
                            // dispatcher.
                            SmsHelper.insertSms(context, target.number, body, times[index], incoming, sent, subscriptionId).also { ok ->
                                if (ok && addContacts && target.name.isNotBlank() &&
                                    !ContactsHelper.contactExistsByNumber(context, target.number)
                                ) {
                                    ContactsHelper.insertContact(context, target.name, target.number, GeneratedContactSource.SMS)
                                }
                            }
                        }
                        if (ok) {
                            // A target is reported as written, counted and charged to the trial
                            // only when insertSms succeeds; failed targets count for progress
                            // only.
                            audit.written(index)
                            written++
                            markUsed()
                        }
                        // Progress counts attempts, failed ones included, so it reaches
                        // targets.size even when nothing was saved.
                        progress.intValue = index + 1
                    }
                } finally {
                    // The records written so far are reported even when writing stopped early.
                    withContext(NonCancellable) { runCatching { audit.finish() } }
                }
                // These counters and the message are set only when the loop finishes; an exception
                // leaves the previous values.
                recordsRequested.intValue = targets.size
                recordsWritten.intValue = written
                message.value = if (written == 0) "系统未保存短信，请确认本应用是默认短信应用" else "已生成 $written 条短信"
            }
        } catch (error: BackendException) {
            // A BLOCKED code restricts the form; any other backend error shows its own message, or
            // nothing when it has none.
            if (error.code == SmsGenerationAudit.BLOCKED) restricted() else message.value = error.message.orEmpty()
        } catch (_: IOException) {
            message.value = "网络异常，请稍后重试"
        } finally {
            // Runs on every exit, cancellation included, so the button works again.
            isGenerating.value = false
        }
    }
}
