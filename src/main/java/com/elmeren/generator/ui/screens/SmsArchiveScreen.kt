/*
 * Drives every page of the SMS backup feature from one composable. A LaunchedEffect keyed on page
 * and snapshotId loads the overview, the phone preview or a message list on the IO dispatcher, and
 * the body renders that by page. Import, backup and restore run as coroutines in the composition's
 * scope, each guarded by the shared busy flag that also disables buttons and back navigation.
 * Permission needs go through one dialog slot: its confirm starts the READ_SMS request or the SMS
 * role request, and those launchers call the import or restore action again. Search filters the
 * loaded list off the main thread.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.elmeren.generator.data.BackupSms
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.data.SmsImportResult
import com.elmeren.generator.data.SmsPreview
import com.elmeren.generator.data.SmsRestoreResult
import com.elmeren.generator.data.SmsSnapshot
import com.elmeren.generator.data.StoredSms
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.components.TrialFeature
import com.elmeren.generator.ui.components.withDeviceTrial
import com.elmeren.generator.ui.theme.BackgroundTop
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary
import com.elmeren.generator.ui.theme.ToggleOnGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val SmsMint = Color(0xFFDEF3EB)
private val SmsSand = Color(0xFFFFEDD8)
private val SmsBrown = Color(0xFF884918)
/**
 * One shape shared by panels, shortcuts and snapshot cards; it is also passed to clip so the click
 * ripple follows the rounded corners.
 */
private val SmsShape = RoundedCornerShape(20.dp)

/**
 * The SMS backup tab and its pages: HOME leads to the others; IMPORT copies the phone's SMS into the
 * encrypted archive; SELECT saves the checked messages as a snapshot; RESTORE lists the snapshots;
 * DETAIL shows one snapshot and restores it into the phone.
 */
@Composable
fun SmsArchiveScreen(page: SmsArchivePage, nav: NavController, snapshotId: Long? = null) {
    val context = LocalContext.current
    val store = remember(context) { SmsBackupStore(context) }
    val scope = rememberCoroutineScope()
    // Dialog and confirmation flags use rememberSaveable so they survive configuration changes;
    // the loaded data below is plain remember and is reloaded by the effect instead.
    val permission = rememberSaveable { mutableStateOf<PermissionPurpose?>(null) }
    val permissionForSettings = rememberSaveable { mutableStateOf(false) }
    val readDenied = rememberSaveable { mutableStateOf(false) }
    val restoreConfirm = rememberSaveable { mutableStateOf(false) }
    val search = rememberSaveable { mutableStateOf("") }
    // Starts true, so the first frame shows the spinner until the page's load effect reaches its
    // finally block.
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Import progress as done to total; null draws an indeterminate bar through ArchiveProgress.
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val restoreProgress = remember { mutableStateOf(0 to 0) }
    val listLoadProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val preview = remember { mutableStateOf<SmsPreview?>(null) }
    // Pair of the archive's imported message count and its list of snapshots, filled on HOME and
    // RESTORE.
    val overview = remember { mutableStateOf(0 to emptyList<SmsSnapshot>()) }
    val imported = remember { mutableStateOf<SmsImportResult?>(null) }
    val restoreResult = remember { mutableStateOf<SmsRestoreResult?>(null) }
    val messages = remember { mutableStateOf(emptyList<StoredSms>()) }
    // Selected messages by StoredSms.key, so a selection stays valid while the visible list is
    // filtered.
    val checked = remember { mutableStateOf(emptySet<String>()) }
    // The query that matches was computed for; shown compares it with the live search text to tell
    // current results from stale ones.
    val matchedQuery = remember { mutableStateOf("") }
    val matches = remember { mutableStateOf(emptyList<StoredSms>()) }
    val shownSms = remember { mutableStateOf<BackupSms?>(null) }
    val searching = search.value.isNotBlank()
    // While the matches still belong to an older query the list is empty and says it is searching.
    val shown = when {
        !searching -> messages.value
        matchedQuery.value == search.value -> matches.value
        else -> emptyList()
    }
    // Without READ_SMS this only opens the explanation dialog; the grant comes back through
    // readLauncher, which calls importSms again. The busy check stops a second job while one is
    // running.
    val importSms: () -> Unit = {
        if (!context.hasSmsReadPermission()) {
            requestRead(permissionForSettings, permission)
        } else if (!busy.value) {
            busy.value = true
            error.value = null
            // busy is raised before launch, so a tap arriving before the coroutine starts already
            // sees it set.
            scope.launch { SmsImportJob(store, scope, progress, imported, readDenied, error, busy).run() }
        }
    }
    // The same action object is the confirm button of the restore dialog and the retry that both
    // launchers run after a grant.
    val restore = ConfirmRestoreAction(
        restoreConfirm, snapshotId, scope, busy, error, context, nav, permissionForSettings,
        permission, store, restoreProgress, restoreResult, readDenied,
    )
    // A granted read resumes what asked for it: the import, or the restore's check of present messages.
    val readLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        readDenied.value = !granted
        // A refusal only shows the message; readDenied keeps the outcome for later use.
        when {
            !granted -> error.value = "未授权读取短信。"
            page == SmsArchivePage.DETAIL -> restore()
            else -> importSms()
        }
    }
    // Holding the SMS role for the restore, the app asks afterwards to hand it back in the settings.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The role result code is ignored; the role is checked directly, because that check is
        // what matters for writing.
        if (SmsHelper.isDefaultSmsApp(context)) {
            // Setting this makes the result dialog offer the way back to the previous SMS app.
            permissionForSettings.value = true
            restore()
        } else {
            error.value = "未设为默认短信应用，短信未还原。"
        }
    }
    // Nothing needs doing on return from settings, but a registered launcher is needed to open it
    // for a result.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    LaunchedEffect(page, snapshotId) {
        try {
            when (page) {
                // The withContext call suspends the effect, so leaving the page cancels the load
                // along with it.
                SmsArchivePage.HOME, SmsArchivePage.RESTORE -> overview.value = withContext(Dispatchers.IO) { loadOverview(store) }
                // Without permission preview stays null and the panel shows the permission
                // explanation instead of phone figures.
                SmsArchivePage.IMPORT -> if (context.hasSmsReadPermission()) {
                    preview.value = withContext(Dispatchers.IO) { loadPreview(store) }
                }
                SmsArchivePage.SELECT, SmsArchivePage.DETAIL -> messages.value = withContext(Dispatchers.IO) {
                    // loadMessages also receives the progress, loading and messages holders, so
                    // the list can fill while loading is still in progress.
                    loadMessages(store, snapshotId, scope, listLoadProgress, loading, messages)
                }
            }
        } catch (exception: Exception) {
            // Cancellation must propagate so the effect can stop; only real failures become an
            // error message.
            if (exception is CancellationException) throw exception
            applySmsReadError(readDenied, error, exception)
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner and the progress row
            // never stay on screen.
            loading.value = false
            listLoadProgress.value = null
        }
    }
    // Filters the loaded messages off the main thread by number or text.
    LaunchedEffect(search.value, messages.value) {
        val query = search.value
        // A blank query leaves matches and matchedQuery as they were; shown ignores them while not
        // searching.
        if (query.isBlank()) return@LaunchedEffect
        matches.value = withContext(Dispatchers.Default) {
            // The query is trimmed for matching, but matchedQuery stores it untrimmed, because
            // shown compares it with the untrimmed search text.
            messages.value.filter { query.trim() in it.sms.address || query.trim() in it.sms.body }
        }
        matchedQuery.value = query
    }
    // An empty handler swallows system back while busy, matching the disabled top back button.
    BackHandler(enabled = busy.value) {}
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (page != SmsArchivePage.HOME) {
                IconButton(onClick = { nav.popBackStack() }, enabled = !busy.value) { Text("<") }
            }
            Text(
                when (page) {
                    SmsArchivePage.HOME -> "短信备份"
                    SmsArchivePage.IMPORT -> if (imported.value == null) "导入短信" else "导入完成"
                    SmsArchivePage.SELECT -> "备份短信"
                    SmsArchivePage.RESTORE -> "还原短信"
                    SmsArchivePage.DETAIL -> "备份详情"
                },
                Modifier.weight(1f).padding(start = 12.dp),
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Select-all works on the visible messages, so checks hidden by the search stay.
            if (page == SmsArchivePage.SELECT && shown.isNotEmpty()) {
                // For example, with three rows shown, two of them checked and one hidden row
                // checked, the button adds the missing key and leaves four checked; pressed again,
                // it removes only the three visible keys.
                val all = shown.all { it.key in checked.value }
                TextButton(onClick = {
                    val keys = shown.map { it.key }.toSet()
                    checked.value = if (all) checked.value - keys else checked.value + keys
                }, enabled = !busy.value) { Text(if (all) "取消全选" else "全选") }
            }
        }
        error.value?.let {
            Text(it, Modifier.padding(horizontal = 18.dp, vertical = 5.dp), color = MaterialTheme.colorScheme.error)
        }
        // The full-screen spinner appears only before any list progress is reported; after that
        // the list renders with its progress item.
        if (loading.value && listLoadProgress.value == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        } else when (page) {
            SmsArchivePage.HOME -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    SmsPanel {
                        SmsFact("本机短信档案", "已导入 ${overview.value.first} 条短信 · ${overview.value.second.size} 份备份")
                        Text("短信只保存在本机，且会加密。", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        SmsShortcut(Modifier.weight(1f), "导入短信", ArchiveGlyph.IMPORT, PrimaryBlueDark, BackgroundTop) {
                            nav.navigate("sms_archive_import") { launchSingleTop = true }
                        }
                        SmsShortcut(Modifier.weight(1f), "备份短信", ArchiveGlyph.BACKUP, ToggleOnGreen, SmsMint) {
                            nav.navigate("sms_archive_select") { launchSingleTop = true }
                        }
                        SmsShortcut(Modifier.weight(1f), "还原短信", ArchiveGlyph.RESTORE, SmsBrown, SmsSand) {
                            nav.navigate("sms_archive_restore") { launchSingleTop = true }
                        }
                    }
                }
            }
            SmsArchivePage.IMPORT -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                SmsPanel {
                    val result = imported.value
                    // After an import, the preview returned with the result replaces the one
                    // loaded on entry, so the figures match the phone at import time.
                    val phone = result?.preview ?: preview.value
                    if (result != null) SmsFact("新增 ${result.added} 条", "重复的 ${result.skipped} 条已跳过")
                    if (phone != null) {
                        SmsFact(
                            "手机里有 ${phone.count} 条短信",
                            "来自 ${phone.addresses} 个号码 · ${phone.oldest?.let(::formatDate) ?: "-"} 至 " +
                                "${phone.latest?.let(::formatDate) ?: "-"} · 约 ${(phone.bytes + 1023) / 1024} KB",
                        )
                    } else {
                        SmsFact(PermissionPurpose.READ_SMS_BACKUP.title, PermissionPurpose.READ_SMS_BACKUP.explanation)
                    }
                }
                if (busy.value) ArchiveProgress(progress.value, "正在导入短信")
                SmsButton(if (imported.value == null) "导入到本机档案" else "再次导入", !busy.value, importSms)
                if (imported.value != null) {
                    SmsButton("选择短信保存备份", !busy.value) {
                        // Popping the import page inclusively means back from SELECT skips the
                        // finished import.
                        nav.navigate("sms_archive_select") { popUpTo("sms_archive_import") { inclusive = true } }
                    }
                }
            }
            SmsArchivePage.SELECT, SmsArchivePage.DETAIL -> {
                // The search field appears only when there are messages to search.
                if (messages.value.isNotEmpty()) {
                    OutlinedTextField(
                        search.value,
                        { search.value = it },
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                        placeholder = { Text("搜索号码或内容") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                    )
                }
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (messages.value.isNotEmpty()) {
                        // The count row is added whenever there are messages, even when the filter
                        // leaves none shown.
                        item { with(ResultCountItem(page, shown, search, checked, messages)) { Content() } }
                    }
                    listLoadProgress.value?.let { item { with(ArchiveProgressItem(it)) { Content() } } }
                    // When no row is shown, SearchStateItem chooses its text from whether a search
                    // is active and whether matchedQuery has caught up.
                    if (shown.isEmpty()) item { with(SearchStateItem(searching, page, matchedQuery, search)) { Content() } }
                    val row = SmsArchiveItemContent(shown, page, busy, checked, shownSms)
                    // Keys come from StoredSms.key, so rows keep their identity and check state as
                    // the filtered list changes.
                    items(shown.size, SmsArchiveItemKey(StoredSms::key, shown), SmsArchiveItemContentType({ page }, shown)) { row(this, it) }
                }
                if (messages.value.isNotEmpty()) Surface(color = Color.White, shadowElevation = 3.dp) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (page == SmsArchivePage.SELECT) {
                            if (busy.value) ArchiveProgress(null, "正在保存备份")
                            // Saving needs at least one checked key; SmsBackupStarter receives the
                            // checked set together with the store and the busy and error holders.
                            SmsButton(
                                "保存备份（已选 ${checked.value.size} 条）",
                                !busy.value && checked.value.isNotEmpty(),
                                SmsBackupStarter(scope, busy, error, context, nav, checked, store, readDenied),
                            )
                        } else {
                            if (busy.value) ArchiveProgress(restoreProgress.value, "正在检查并还原")
                            // Restoring first asks for confirmation; the dialog's button runs
                            // restore.
                            SmsButton("还原到手机", !busy.value) { restoreConfirm.value = true }
                        }
                    }
                }
            }
            SmsArchivePage.RESTORE -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val snapshots = overview.value.second
                item { Text("选择一份备份，查看后还原到手机。", color = TextSecondary) }
                if (snapshots.isEmpty()) item { ArchiveEmpty("还没有短信备份", "先在「备份短信」中选择短信并保存。") }
                // Each snapshot is keyed by its id through SnapshotIdKey, and a tap opens its
                // detail through SnapshotItem.
                items(snapshots.size, key = ItemKeyAt(snapshots, SnapshotIdKey), itemContent = SnapshotItem(snapshots, nav))
            }
        }
    }
    // Both actions close the dialog first, so it does not reappear while a system prompt is on
    // top.
    permission.value?.let { purpose ->
        PermissionExplanationDialog(purpose, onDismiss = { permission.value = null }, onConfirm = {
            permission.value = null
            if (purpose == PermissionPurpose.READ_SMS_BACKUP) {
                readLauncher.launch(Manifest.permission.READ_SMS)
            } else {
                // runCatching also covers a missing RoleManager, since the !! throws inside it,
                // and a failed launch; both end in the same error text.
                runCatching {
                    roleLauncher.launch(context.getSystemService(RoleManager::class.java)!!.createRequestRoleIntent(RoleManager.ROLE_SMS))
                }.onFailure { error.value = "无法打开系统默认短信应用设置" }
            }
        })
    }
    // The title counts all messages of the snapshot, not only those the search shows.
    if (restoreConfirm.value) {
        AlertDialog(
            onDismissRequest = { restoreConfirm.value = false },
            confirmButton = { TextButton(onClick = restore) { Text("还原") } },
            dismissButton = { TextButton(onClick = { restoreConfirm.value = false }) { Text("取消") } },
            title = { Text("还原 ${messages.value.size} 条短信？") },
            text = { Text("短信将写入手机的短信库，已有的短信会跳过。写入需要本应用暂时作为默认短信应用。") },
        )
    }
    restoreResult.value?.let { result ->
        AlertDialog(
            onDismissRequest = ClearRestoreResult(restoreResult),
            confirmButton = { TextButton(onClick = ClearRestoreResult(restoreResult)) { Text("知道了") } },
            dismissButton = if (permissionForSettings.value) {
                { TextButton(onClick = OpenSettingsAction(restoreResult, permissionForSettings, settingsLauncher, error)) { Text("恢复原短信应用") } }
            } else null,
            title = { Text("短信还原结果") },
            text = {
                Text(
                    "还原 ${result.restored} 条，已存在 ${result.existing} 条，" +
                        "不支持还原 ${result.skipped} 条，失败 ${result.failed} 条。" +
                        if (permissionForSettings.value) "\n请到系统设置恢复原来的短信应用。" else "",
                )
            },
        )
    }
    shownSms.value?.let { sms ->
        AlertDialog(
            onDismissRequest = ClearShownSms(shownSms),
            confirmButton = { TextButton(onClick = ClearShownSms(shownSms)) { Text("关闭") } },
            title = { Text(sms.address.ifBlank { "未知号码" }) },
            text = { Text("${sms.getDirection()} · ${formatDate(sms.displayDate)}\n\n${sms.body}") },
        )
    }
}

/** One message: number, direction and time, the start of its text; a check box where it can be picked. */
@Composable
internal fun SmsArchiveRow(sms: BackupSms, checked: Boolean?, onToggleChecked: () -> Unit, onShow: () -> Unit) {
    // checked true tints the row with BackgroundTop; false and null both keep it white.
    Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).clickable(onClick = onShow), color = if (checked == true) BackgroundTop else Color.White) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(sms.address.ifBlank { "未知号码" }, color = TextPrimary, fontWeight = FontWeight.Medium, maxLines = 1)
                Text("${sms.getDirection()} · ${formatDate(sms.displayDate)}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                Text(sms.body, color = TextPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            }
            // A null checked draws no check box, so the same row serves lists where nothing can be
            // picked.
            if (checked != null) Checkbox(checked = checked, onCheckedChange = { onToggleChecked() })
        }
    }
}

/** A saved snapshot: its number, when it was made, how many messages and bytes it holds. */
@Composable
internal fun SnapshotCard(snapshot: SmsSnapshot, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clip(SmsShape).clickable(role = Role.Button, onClick = onClick), SmsShape, Color.White) {
        Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ArchiveMark(ArchiveGlyph.BACKUP, ToggleOnGreen, SmsMint)
            Column(Modifier.weight(1f)) {
                // Ids are zero-padded to at least three digits: 7 shows as #007, while 1234 stays
                // #1234.
                SmsFact("备份 #${snapshot.id.toString().padStart(3, '0')}", "${formatDate(snapshot.created)} · ${(snapshot.bytes + 1023) / 1024} KB")
            }
            Text("${snapshot.count} 条", color = ToggleOnGreen, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Default.ChevronRight, null, tint = PrimaryBlueDark)
        }
    }
}

@Composable
private fun SmsShortcut(modifier: Modifier, label: String, glyph: ArchiveGlyph, tint: Color, background: Color, onClick: () -> Unit) {
    Surface(modifier.clip(SmsShape).clickable(onClick = onClick, role = Role.Button), SmsShape, Color.White) {
        Column(Modifier.padding(horizontal = 6.dp, vertical = 11.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
            ArchiveMark(glyph = glyph, tint = tint, background = background, size = 38.dp)
            Text(label, color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun SmsPanel(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), SmsShape, Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun SmsFact(title: String, detail: String) {
    Text(title, color = TextPrimary, fontWeight = FontWeight.Bold)
    Text(detail, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SmsButton(text: String, enabled: Boolean, action: () -> Unit) {
    Button(
        onClick = action,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlueDark),
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) { Text(text) }
}

/**
 * A new formatter is created on each call, formatting in the device's default time zone with
 * Locale.CHINA.
 */
private fun formatDate(millis: Long): String = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(millis))

/**
 * Plain reads and writes over the screen's state holders, so code outside this composable can act
 * on them.
 */
internal fun readSearch(search: MutableState<String>): String = search.value

internal fun readMatchedQuery(matchedQuery: MutableState<String>): String = matchedQuery.value

internal fun readMessages(messages: MutableState<List<StoredSms>>): List<StoredSms> = messages.value

internal fun readChecked(checked: MutableState<Set<String>>): Set<String> = checked.value

internal fun openSnapshotDetail(nav: NavController, id: Long) = nav.navigate("sms_archive_detail/$id")

internal fun setImported(imported: MutableState<SmsImportResult?>, result: SmsImportResult) {
    imported.value = result
}

internal fun updateSmsProgress(done: Int, total: Int, progress: MutableState<Pair<Int, Int>?>) {
    progress.value = done to total
}

/**
 * Checks the current grant only and never prompts.
 */
internal fun Context.hasSmsReadPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

/** Explains the SMS read permission before the system asks; it takes the place of the settings prompt. */
internal fun requestRead(permissionForSettings: MutableState<Boolean>, permission: MutableState<PermissionPurpose?>) {
    // Clearing this means a read request never shows the settings hint meant for the SMS role.
    permissionForSettings.value = false
    permission.value = PermissionPurpose.READ_SMS_BACKUP
}

/**
 * A refused read (SecurityException) marks the read as denied; the store's own refusals
 * (IllegalStateException) show their message, anything else a plain retry notice.
 */
internal fun applySmsReadError(readDenied: MutableState<Boolean>, error: MutableState<String?>, exception: Exception) {
    // Any failure other than SecurityException clears readDenied, so a later unrelated error drops
    // an earlier denial mark.
    readDenied.value = exception is SecurityException
    // An IllegalStateException without a message falls through the elvis to the generic retry
    // notice.
    error.value = when (exception) {
        is SecurityException -> "未能读取短信，请允许读取短信后重试。"
        is IllegalStateException -> exception.message
        else -> null
    } ?: "操作未完成，请重试。"
}

/**
 * The SMS restore of a snapshot, behind its trial: the trial counts as used once a message was
 * written. Missing read access or SMS role raise their request, and the grant calls this again.
 */
internal fun startRestore(
    snapshotId: Long?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    nav: NavController,
    permissionForSettings: MutableState<Boolean>,
    permission: MutableState<PermissionPurpose?>,
    store: SmsBackupStore,
    progress: MutableState<Pair<Int, Int>>,
    restoreResult: MutableState<SmsRestoreResult?>,
    readDenied: MutableState<Boolean>,
) {
    // busy is checked and set on the caller's thread before launch, so a second call in the same
    // frame returns here.
    if (snapshotId == null || busy.value) return
    busy.value = true
    error.value = null
    // Resets the counter so a new run does not start from the last run's figures.
    progress.value = 0 to 0
    scope.launch {
        try {
            // Missing read access or role is handled inside RunRestoreAction by raising the
            // permission request, after which this coroutine ends and clears busy.
            withDeviceTrial(context, nav, TrialFeature.SMS_RESTORE) { markUsed ->
                RunRestoreAction(context, permissionForSettings, permission, store, snapshotId, scope, progress, restoreResult)
                    .invoke(markUsed)
            }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            applySmsReadError(readDenied, error, exception)
        } finally {
            // Cleared on every exit, cancellation included, so the buttons and back navigation are
            // enabled again.
            busy.value = false
        }
    }
}
