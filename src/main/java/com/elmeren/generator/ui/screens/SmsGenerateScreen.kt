/*
 * Builds the SMS-generation form on top of two view models: SmsGenerationDraft holds the message
 * settings and GenerationRecipients holds the single number or imported batch, while remembered
 * flags drive the dialogs and progress display. Every route into a generation run (the button, the
 * audit notice, the contacts-permission result, the default-SMS role result and the rationale
 * dialog) calls onGenerateClick or GenerateClickAction with the same set of states. That call
 * flips dialog flags to ask for permissions or roles, and the launchers below call generate()
 * again once the user answers. The interval picker works on local copies of the draft's interval
 * fields and writes them back only on confirm.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.elmeren.generator.R
import com.elmeren.generator.data.CallSimAccounts
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.components.openSupportWechat
import com.elmeren.generator.ui.components.recordFormHeaderBrush
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The position of each label is the value the draft stores for it.
private val SMS_DIRECTIONS = listOf("发送", "接收")
/**
 * Offered only while the direction index is 0; the chosen index is kept in draft.sendStatus even
 * while the row is hidden.
 */
private val SEND_STATUSES = listOf("发送成功", "发送失败")

/**
 * The SMS-generation form. Its settings live in the entry's [SmsGenerationDraft] and its
 * recipients in the entry's [GenerationRecipients], where the recipient pickers hand their lists
 * back. A [blocked] account is refused; the tutorial entry is hidden when [onTutorialClick] is null.
 */
@Composable
fun SmsGenerateScreen(
    navController: NavController,
    blocked: Boolean,
    supportWechatId: String?,
    onBlockedChange: (Boolean) -> Unit,
    onTutorialClick: (() -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = viewModel<SmsGenerationDraft>()
    val recipients = viewModel<GenerationRecipients>()
    val isGenerating = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val showRestriction = remember { mutableStateOf(false) }
    val showAuditNotice = remember { mutableStateOf(false) }
    val showSimExplanation = remember { mutableStateOf(false) }
    val slots = remember { mutableStateOf(CallSimAccounts.availableSlots(context)) }
    val showDefaultSmsRationale = remember { mutableStateOf(false) }
    val showWriteContactsExplanation = remember { mutableStateOf(false) }
    val showBatchSources = remember { mutableStateOf(false) }
    val showIntervalSheet = remember { mutableStateOf(false) }
    val showCustomTimeSheet = remember { mutableStateOf(false) }
    // generationTotal and progress are passed into the run and feed the button label "正在生成
    // progress/total".
    val generationTotal = remember { mutableIntStateOf(0) }
    val progress = remember { mutableIntStateOf(0) }
    var addToContacts by remember { mutableStateOf(SettingsStore.isAddToContactsEnabled(context)) }
    // A null explicit slot means the default card and maps to 0, the first entry of simOptions.
    // For example, with slots [1, 2] and no explicit slot, index 0 ("默认卡") is selected. An
    // explicit slot of 2 selects index 2 ("卡2").
    val selectedSlot = draft.explicitSlot.value ?: 0
    // A plain list snapshot for this composition; generate() and the audit dialog receive this
    // value, not the state holder.
    val batch = recipients.batch.value

    // Redefined on every recomposition, so batch and selectedSlot are always the current values;
    // it is shared by the button, both launchers and the rationale dialog so that every path
    // passes identical arguments.
    fun generate() = onGenerateClick(
        context, navController, scope, isGenerating, message, batch, blocked, onBlockedChange, draft.mode,
        recipients.phoneNumber, showRestriction, showAuditNotice, recipients.contactName, draft.randomInterval,
        draft.intervalMin, draft.intervalMax, draft.intervalText, draft.intervalUnit, draft.smsTimeOption,
        draft.customSmsTimeMs, selectedSlot, showSimExplanation, slots, showDefaultSmsRationale,
        showWriteContactsExplanation, draft.smsBody, draft.smsDirection, draft.sendStatus, generationTotal, progress,
        draft.recordsRequested, draft.recordsWritten,
    )

    // Each non-empty message is toasted once and then cleared. Without the reset, assigning the
    // same text again would not change the effect key and no toast would appear.
    LaunchedEffect(message.value) {
        if (message.value.isNotEmpty()) {
            Toast.makeText(context, message.value, Toast.LENGTH_SHORT).show()
            message.value = ""
        }
    }
    // The activity result code is ignored; success is judged by asking SmsHelper whether the app
    // is now the default SMS app.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only a role request started by the rationale dialog (which sets this flag) continues
        // into generation. The flag is cleared first so that a later result cannot trigger another
        // run.
        if (draft.pendingSmsInsertAfterRole.value) {
            draft.pendingSmsInsertAfterRole.value = false
            if (SmsHelper.isDefaultSmsApp(context)) generate() else message.value = "未设为默认短信应用，无法写入短信"
        }
    }
    // A denial keeps the existing slot list and suggests using the default card instead.
    val phoneStateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) slots.value = CallSimAccounts.availableSlots(context) else message.value = "未获得电话卡状态权限，可改用默认卡生成"
    }
    // Both contacts permissions must be granted. Since all() on an empty result is true, an empty
    // result map also proceeds to generate().
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) generate() else message.value = "未获得通讯录权限，可关闭「同时加入通讯录」后再生成"
    }
    // Rebuilt only when the view models change. It holds the MutableState objects, not their
    // values, so it acts on whatever the form holds at click time.
    val reset = remember(draft, recipients) {
        ResetSmsFormToDefaultAction(
            recipients, isGenerating, draft.mode, draft.intervalText, draft.randomInterval, draft.intervalUnit,
            draft.intervalMin, draft.intervalMax, showIntervalSheet, draft.explicitSlot, draft.smsDirection,
            draft.smsBody, draft.smsTimeOption, draft.customSmsTimeMs, draft.sendStatus, message,
        )
    }

    // A fixed gradient header sits above a form column that takes the remaining height and
    // scrolls.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(recordFormHeaderBrush).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("短信生成", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            TextButton(onClick = NavigateToRulesAction(navController)) { Text("规则", color = Color.White) }
            if (onTutorialClick != null) TextButton(onClick = onTutorialClick) { Text("教程", color = Color.White) }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(stringResource(R.string.sms_usage_reminder), color = textSecondary, fontSize = 13.sp)
            // Mode index 0 is a single number and 1 is a batch import; the handler receives
            // isGenerating alongside the mode state.
            ChoiceRow("生成方式", listOf("单个号码", "批量导入"), draft.mode.intValue, SetModeIfIdleAction(isGenerating, draft.mode))
            // Single mode edits the number and optional name directly in GenerationRecipients.
            if (draft.mode.intValue == 0) {
                OutlinedTextField(
                    recipients.phoneNumber.value, { recipients.phoneNumber.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("手机号码") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                OutlinedTextField(
                    recipients.contactName.value, { recipients.contactName.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("联系人姓名（选填）") }, singleLine = true,
                )
            } else {
                LinkRow("联系人", if (batch.isEmpty()) "点击导入" else "已导入 ${batch.size} 人", ShowBatchSourcesAction(showBatchSources))
                if (batch.isNotEmpty()) BatchPreview(batch, recipients)
            }
            ChoiceRow("短信类型", SMS_DIRECTIONS, draft.smsDirection.intValue, SetSmsDirectionAction(draft.smsDirection))
            // Index 0 of SMS_DIRECTIONS is 发送, so the send-status choice appears only for outgoing
            // messages.
            if (draft.smsDirection.intValue == 0) {
                ChoiceRow("发送状态", SEND_STATUSES, draft.sendStatus.intValue) { draft.sendStatus.intValue = it }
            }
            OutlinedTextField(
                draft.smsBody.value, { draft.smsBody.value = it }, Modifier.fillMaxWidth(),
                label = { Text("短信内容") }, minLines = 3,
            )
            // Every time option except the last is shown as is. The last label is replaced by the
            // stored custom time in "yyyy-MM-dd HH:mm" form, but only when option index 3 is
            // selected and the time is non-negative; a negative value counts as unset.
            ChoiceRow(
                "短信时间",
                CALL_TIME_OPTIONS.dropLast(1) + if (draft.smsTimeOption.intValue == 3 && draft.customSmsTimeMs.longValue >= 0) {
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(draft.customSmsTimeMs.longValue))
                } else {
                    CALL_TIME_OPTIONS.last()
                },
                draft.smsTimeOption.intValue,
                SmsTimeOptionHandler(draft.smsTimeOption, showCustomTimeSheet),
            )
            // Interval settings apply only in batch mode (index 1).
            if (draft.mode.intValue == 1) {
                ChoiceRow(
                    "短信间隔", listOf("固定间隔", "随机间隔"), if (draft.randomInterval.value) 1 else 0,
                    IntervalOptionHandler(isGenerating, draft.randomInterval, showIntervalSheet),
                )
                // A random interval shows its range as a button that opens SmsIntervalDialog,
                // while a fixed interval is typed in seconds.
                if (draft.randomInterval.value) {
                    val label = RandomRangeLabel(draft.intervalMin, draft.intervalMax, draft.intervalUnit)
                    TextButton(onClick = ShowIntervalSheetAction(showIntervalSheet)) { label(this) }
                } else {
                    // Non-digits are filtered out, so pasted "1a5" becomes "15"; the field can
                    // still be left empty.
                    OutlinedTextField(
                        draft.intervalText.value, { draft.intervalText.value = it.filter(Char::isDigit) },
                        Modifier.fillMaxWidth(), label = { Text("间隔（秒）") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            }
            // 0 is prepended for the default card, and the other entries are slot numbers labelled
            // "卡N".
            val simOptions = listOf(0) + slots.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    ChoiceRow(
                        "电话卡", simOptions.map { if (it == 0) "默认卡" else "卡$it" }, simOptions.indexOf(selectedSlot),
                        SimSlotSelectionHandler(context, isGenerating, slots, draft.explicitSlot, showSimExplanation),
                    )
                }
                if (!CallSimAccounts.hasPermission(context)) {
                    TextButton(onClick = ShowSimExplanationAction(showSimExplanation)) { Text("识别电话卡") }
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("同时加入通讯录", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
                Switch(addToContacts, { addToContacts = it; SettingsStore.setAddToContactsEnabled(context, it) })
            }
            Text(
                stringResource(R.string.sms_generation_rules_reminder),
                Modifier.clickable(onClick = NavigateToRulesAction(navController)), color = textSecondary, fontSize = 13.sp,
            )
            // While a run is active, the label shows the progress counters instead of "立即生成".
            val buttonLabel = ButtonLabel(
                if (isGenerating.value) "正在生成 ${progress.intValue}/${generationTotal.intValue}" else "立即生成",
            )
            // Disabled during a run so a second run cannot start over the first.
            Button(onClick = ::generate, modifier = Modifier.fillMaxWidth().padding(top = 16.dp), enabled = !isGenerating.value) {
                buttonLabel(this)
            }
            if (draft.recordsRequested.intValue > 0 && !isGenerating.value) {
                Text(
                    "上次已写入 ${draft.recordsWritten.intValue}/${draft.recordsRequested.intValue} 条短信。" +
                        "生成完成后，可在系统设置中恢复原来的默认短信应用。",
                    Modifier.padding(top = 8.dp), color = textSecondary, fontSize = 13.sp,
                )
                TextButton(onClick = reset) { Text("恢复默认设置") }
            }
        }
    }

    // Each source button receives its route together with the dialog flag.
    if (showBatchSources.value) {
        AlertDialog(
            onDismissRequest = { setShowBatchSources(showBatchSources, false) },
            title = { Text("导入联系人") },
            text = {
                Column {
                    TextButton(onClick = NavigateToRouteAction(navController, "batch_contact_picker", showBatchSources)) { Text("从通讯录选择") }
                    TextButton(onClick = NavigateToRouteAction(navController, "paste_import", showBatchSources)) { Text("复制粘贴导入") }
                    TextButton(onClick = NavigateToRouteAction(navController, "random_contact", showBatchSources)) { Text("随机生成号码") }
                }
            },
            confirmButton = { TextButton(onClick = { setShowBatchSources(showBatchSources, false) }) { Text("取消") } },
        )
    }
    if (showIntervalSheet.value) SmsIntervalDialog(draft, showIntervalSheet)
    // The dismiss action only receives a setter for the sheet flag.
    if (showCustomTimeSheet.value) {
        val dismiss = CustomTimeSheetDismissAction { showCustomTimeSheet.value = it }
        // The confirm builder receives the dialog's year-to-minute states and wraps them in
        // lambdas, so the action reads their values at click time. It then stores option and time
        // through setters and closes the sheet.
        CustomTimeDialog("自定义短信时间", draft.customSmsTimeMs.longValue, dismiss) { year, month, day, hour, minute ->
            CustomTimeConfirmAction(
                { year.intValue }, { month.intValue }, { day.intValue }, { hour.intValue }, { minute.intValue },
                { draft.smsTimeOption.intValue = it }, { draft.customSmsTimeMs.longValue = it }, { showCustomTimeSheet.value = it },
            )
        }
    }
    // The confirm action takes the same arguments as generate() plus showAuditNotice.
    if (showAuditNotice.value) {
        AlertDialog(
            onDismissRequest = ShowAuditNoticeDismissAction(showAuditNotice),
            title = { Text("短信生成审核提示") },
            text = {
                Text(
                    "为防止短信生成被用于诈骗，每次生成的短信内容和收件号码会提交服务端审核留存。" +
                        "违反《短信生成规则》的账号或设备将被限制使用短信生成。",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = GenerateClickAction(
                        context, showAuditNotice, navController, scope, isGenerating, message, batch, blocked,
                        onBlockedChange, draft.mode, recipients.phoneNumber, showRestriction, recipients.contactName,
                        draft.randomInterval, draft.intervalMin, draft.intervalMax, draft.intervalText, draft.intervalUnit,
                        draft.smsTimeOption, draft.customSmsTimeMs, selectedSlot, showSimExplanation, slots,
                        showDefaultSmsRationale, showWriteContactsExplanation, draft.smsBody, draft.smsDirection,
                        draft.sendStatus, generationTotal, progress, draft.recordsRequested, draft.recordsWritten,
                    ),
                ) { Text("同意并生成") }
            },
            dismissButton = { TextButton(onClick = ShowAuditNoticeDismissAction(showAuditNotice)) { Text("取消") } },
        )
    }
    // The contact-support button exists only when a support id is supplied; otherwise
    // dismissButton is null.
    if (showRestriction.value) {
        AlertDialog(
            onDismissRequest = { showRestriction.value = false },
            title = { Text("短信生成已受限") },
            text = { Text("当前账号或设备违反《短信生成规则》，已被限制使用短信生成。如有疑问，请联系客服。") },
            confirmButton = { TextButton(onClick = { showRestriction.value = false }) { Text("知道了") } },
            dismissButton = supportWechatId?.let { id ->
                { TextButton(onClick = { openSupportWechat(context, id) }) { Text("联系客服") } }
            },
        )
    }
    // The dialog is closed before the permission request is launched; the result arrives at
    // phoneStateLauncher.
    if (showSimExplanation.value) {
        PermissionExplanationDialog(
            purpose = PermissionPurpose.SMS_PHONE_STATE,
            onDismiss = { showSimExplanation.value = false },
            onConfirm = {
                showSimExplanation.value = false
                phoneStateLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            },
        )
    }
    if (showDefaultSmsRationale.value) {
        AlertDialog(
            onDismissRequest = { showDefaultSmsRationale.value = false },
            title = { Text(stringResource(R.string.sms_default_dialog_title)) },
            text = { Text(stringResource(R.string.sms_default_dialog_body)) },
            confirmButton = {
                TextButton(
                    onClick = DefaultSmsRationaleConfirmAction(
                        context, roleLauncher, { showDefaultSmsRationale.value = it },
                        { draft.pendingSmsInsertAfterRole.value = it }, { message.value = it }, ::generate,
                    ),
                ) { Text("继续") }
            },
            dismissButton = { TextButton(onClick = { showDefaultSmsRationale.value = false }) { Text("取消") } },
        )
    }
    // Both READ_CONTACTS and WRITE_CONTACTS are requested together; contactsLauncher decides
    // whether to generate.
    if (showWriteContactsExplanation.value) {
        PermissionExplanationDialog(
            purpose = PermissionPurpose.WRITE_CONTACTS,
            onDismiss = { showWriteContactsExplanation.value = false },
            onConfirm = {
                showWriteContactsExplanation.value = false
                contactsLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
            },
        )
    }
}

/** The first imported recipients with each number's region, and a way to empty the list. */
@Composable
private fun BatchPreview(batch: List<com.elmeren.generator.data.BatchContact>, recipients: GenerationRecipients) {
    val context = LocalContext.current
    // Restarts whenever the batch changes. It starts as an empty map, so regions stay blank until
    // lookupLocations returns.
    val locations by produceState(emptyMap<String, String>(), batch) { value = lookupLocations(batch, null, context) }
    // Only the first five contacts are listed. Blank parts are dropped before joining, so a
    // missing name or region leaves no extra gap.
    batch.take(5).forEach { contact ->
        Text(
            listOf(contact.name, contact.number, locations[contact.number].orEmpty()).filter { it.isNotBlank() }.joinToString("  "),
            color = textSecondary, fontSize = 14.sp,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The "等 N 人" total appears only when more than five contacts were imported; otherwise the
        // text is empty and only keeps the clear button right-aligned.
        Text(if (batch.size > 5) "等 ${batch.size} 人" else "", Modifier.weight(1f), color = textSecondary)
        TextButton(onClick = ClearRecipientsAction(recipients)) { Text("清空") }
    }
}

/** Picks the random interval's unit and range; confirming switches the batch to it. */
@Composable
private fun SmsIntervalDialog(draft: SmsGenerationDraft, showIntervalSheet: MutableState<Boolean>) {
    // Local copies seeded from the draft, so cancelling leaves the draft untouched. Because the
    // dialog leaves composition when closed, reopening it reads the draft again.
    val unit = remember { mutableStateOf(draft.intervalUnit.value) }
    val lower = remember { mutableIntStateOf(draft.intervalMin.intValue) }
    val upper = remember { mutableIntStateOf(draft.intervalMax.intValue) }
    val close = { showIntervalSheet.value = false }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("随机间隔") },
        text = {
            Column {
                // Changing the unit also receives both bounds, since the allowed range depends on
                // the unit.
                val unitSelected = SmsRandomIntervalUnitSelected(SmsIntervalUnit.entries, unit, lower, upper)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmsIntervalUnit.entries.forEachIndexed { index, entry ->
                        FilterChip(unit.value == entry, { unitSelected(index) }, { Text(entry.label) })
                    }
                }
                val label = { value: Int -> "$value${unit.value.label}" }
                // Both steppers are limited to 0..maxValue of the current unit, and each change
                // handler also receives the opposite bound.
                NumberStepper("最短", lower.intValue, 0..unit.value.maxValue, label, SmsRandomIntervalLowerChanged(lower, upper))
                NumberStepper("最长", upper.intValue, 0..unit.value.maxValue, label, SmsRandomIntervalUpperChanged(upper, lower))
            }
        },
        confirmButton = {
            TextButton(
                onClick = SmsRandomIntervalConfirmed(
                    { picked, low, high ->
                        draft.intervalUnit.value = picked
                        draft.intervalMin.intValue = low
                        draft.intervalMax.intValue = high
                        draft.randomInterval.value = true
                        close()
                    },
                    unit, lower, upper,
                ),
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    )
}
