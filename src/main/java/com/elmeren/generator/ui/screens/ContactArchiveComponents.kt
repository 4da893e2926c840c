/*
 * UI pieces of the contact archive and the two actions that drive them. startImport and
 * startRestore check their preconditions, clear error and progress, and set busy. They then do the
 * store work in a coroutine on the given scope, and both clear busy and progress however that
 * ends. Store callbacks feed progress through reportProgress, so the busy flag blocks a second
 * start and also decides whether a late progress report is still shown. The screens own every
 * MutableState holder and pass it in. The composables render that state: shortcut tiles, the
 * import page, backup cards, progress bars and the restore result dialog.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Restore
import androidx.compose.ui.unit.Dp
import com.elmeren.generator.data.ArchivedContact
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactBackup
import com.elmeren.generator.data.ContactImportResult
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.components.TrialFeature
import com.elmeren.generator.ui.components.withDeviceTrial
import com.elmeren.generator.ui.theme.primaryBlueDark
import com.elmeren.generator.ui.theme.textSecondary
import com.elmeren.generator.ui.theme.textSubDefault
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Colours and shapes shared by the contact archive screens.
internal val ContactIce = Color(0xFFE4EFFD)
internal val ContactMint = Color(0xFFDEF3EB)
internal val ContactGreen = Color(0xFF19695A)
private val ContactSand = Color(0xFFFFEDD8)
private val ContactBrown = Color(0xFF884918)
/**
 * One shape serves both as the clip before clickable and as the Surface shape, so the press ripple
 * stays inside the rounded card.
 */
private val ContactShape = RoundedCornerShape(20.dp)
private val ContactPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 18.dp)

/**
 * A heading and three equal-weight tiles that only navigate, to the import, select and history
 * routes. launchSingleTop stops repeated taps from stacking another copy of a route already on
 * top.
 */
@Composable
fun ContactArchiveShortcuts(nav: NavController) {
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "\u901a\u8baf\u5f55",
            color = ContactInk,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ContactShortcut(
                modifier = Modifier.weight(1f),
                label = "\u5bfc\u5165\u901a\u8baf\u5f55",
                glyph = ArchiveGlyph.IMPORT,
                tint = PrimaryBlueDark,
                background = ContactIce,
                onClick = { nav.navigate("contact_archive_import") { launchSingleTop = true } },
            )
            ContactShortcut(
                modifier = Modifier.weight(1f),
                label = "\u5907\u4efd\u901a\u8baf\u5f55",
                glyph = ArchiveGlyph.BACKUP,
                tint = ContactGreen,
                background = ContactMint,
                onClick = { nav.navigate("contact_archive_select") { launchSingleTop = true } },
            )
            ContactShortcut(
                modifier = Modifier.weight(1f),
                label = "\u8fd8\u539f\u901a\u8baf\u5f55",
                glyph = ArchiveGlyph.RESTORE,
                tint = ContactBrown,
                background = ContactSand,
                onClick = { nav.navigate("contact_archive_history") { launchSingleTop = true } },
            )
        }
    }
}

@Composable
private fun ContactShortcut(
    modifier: Modifier,
    label: String,
    glyph: ArchiveGlyph,
    tint: Color,
    background: Color,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier
            .clip(ContactShape)
            .clickable(onClick = onClick, role = Role.Button),
        shape = ContactShape,
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 11.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            ArchiveMark(glyph = glyph, tint = tint, background = background, size = 38.dp)
            // Each label gets a third of the row, so a long one wraps onto at most two lines.
            Text(
                text = label,
                color = ContactInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
            )
        }
    }
}

/**
 * Readers and writers that only get or set value, so functions can take the holder itself and
 * write back into the screen's state.
 */
private fun purposeValue(state: MutableState<PermissionPurpose>): PermissionPurpose = state.value

private fun busyValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBusyValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun progress(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun importedResult(state: MutableState<ContactImportResult?>): ContactImportResult? = state.value

private fun restoreResult(state: MutableState<ContactRestoreResult?>): ContactRestoreResult? = state.value

fun archiveRows(state: MutableState<List<ContactArchiveRow>>): List<ContactArchiveRow> = state.value

private fun backups(state: MutableState<List<ContactBackup>>): List<ContactBackup> = state.value

private fun textValue(state: MutableState<String?>): String? = state.value

private fun pairRows(state: MutableState<Pair<String, List<ContactArchiveRow>>?>): Pair<String, List<ContactArchiveRow>>? = state.value

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called from the store's progress callback, which startImport invokes inside Dispatchers.IO. The
 * state write happens in a new coroutine on scope, not on that thread. A report of done 40, total
 * 200 becomes the pair 40 to 200, which ContactProgress draws as 0.2 of the bar.
 */
fun reportProgress(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
    done: Int,
    total: Int
) {
    scope.launch {
        // Late updates after the operation has finished are ignored.
        if (isBusy(busy)) {
            setProgress(progress, done to total)
        }
    }
}

/**
 * Imports the phone's contacts into the store and writes the result into imported. While it runs,
 * busy is true and progress follows the store's reports. Failures land in error, never in
 * imported.
 */
internal fun startImport(
    context: Context,
    scope: CoroutineScope,
    permission: MutableState<PermissionPurpose?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<Pair<Int, Int>?>,
    store: ContactArchiveStore,
    imported: MutableState<ContactImportResult?>
) {
    // Without READ_CONTACTS nothing starts. Only the permission purpose is recorded, and busy,
    // error and progress are left as they were.
    if (!contactPermission(context, Manifest.permission.READ_CONTACTS)) {
        setPermissionPurpose(permission, PermissionPurpose.IMPORT_CONTACT_ARCHIVE)
        return
    }
    // A start while an import is already running is dropped, so two imports never run at once.
    if (isBusy(busy)) return

    // Cleared before busy goes true, so the page does not show the previous run's error or count.
    // A null progress draws an indeterminate bar until the first report.
    setError(error, null)
    setProgress(progress, null)
    setBusy(busy, true)
    scope.launch {
        try {
            // The store call and the mapping of its result run on the IO dispatcher. Only the
            // finished result is written to state after withContext returns.
            val result = withContext(Dispatchers.IO) {
                val backup = store.import { done, total -> reportProgress(scope, busy, progress, done, total) }
                // A backup with no rows becomes ContactImportResult() with its defaults, not one
                // that carries the archive id and counts.
                if (backup.rowCount > 0) {
                    ContactImportResult(
                        rowCount = backup.rowCount,
                        archiveId = backup.archiveId,
                        retainedCount = backup.retainedCount,
                        capped = backup.capped
                    )
                } else {
                    ContactImportResult()
                }
            }
            setImported(imported, result)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // A SecurityException from reading the contacts gets the check-permissions message.
            // Every other failure gets the generic retry message.
            setError(error,
                if (e is SecurityException) {
                    "未能读取通讯录，请检查系统权限。"
                } else {
                    "导入未完成，请重试。"
                }
            )
        } finally {
            // Runs on success, failure and cancellation, so busy cannot stay true and block the
            // next start.
            setBusy(busy, false)
            setProgress(progress, null)
        }
    }
}

/**
 * Restores the contacts of the archive rows whose keys are selected. Nothing happens when no row
 * matches or work is running. The work runs inside withDeviceTrial for the contacts-restore
 * feature, and the lambda that the block receives is handed on as onRestored.
 */
fun startRestore(
    scope: CoroutineScope,
    rows: MutableState<List<ContactArchiveRow>>,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<Pair<Int, Int>?>,
    context: Context,
    controller: NavController,
    permission: MutableState<PermissionPurpose?>,
    store: ContactArchiveStore,
    results: MutableState<ContactRestoreResult?>
) {
    // Rows are filtered by key, not looked up key by key, so a selected key with no matching row
    // adds nothing and the contacts keep the rows' order.
    val selectedContacts = archiveRows(rows)
        .filter { row -> row.key in selectedKeys(selected) }
        .map { row -> row.contact }
    if (selectedContacts.isEmpty() || isBusy(busy)) return

    setError(error, null)
    setProgress(progress, null)
    setBusy(busy, true)
    scope.launch {
        try {
            withDeviceTrial(
                context = context,
                nav = controller,
                feature = TrialFeature.CONTACTS_RESTORE
            ) {
                startRestoreContacts(
                    context = context,
                    permission = permission,
                    store = store,
                    picked = selectedContacts,
                    scope = scope,
                    busy = busy,
                    progress = progress,
                    results = results,
                    onRestored = it
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Any failure other than cancellation, whether from the trial gate or the restore,
            // gets this one message. It says a retry skips contacts that already exist.
            setError(error, "还原未完成。可重试，系统中已存在的联系人会跳过。")
        } finally {
            // Cleared in finally, as in startImport, so a failed or cancelled restore leaves the
            // page usable.
            setBusy(busy, false)
            setProgress(progress, null)
        }
    }
}

// The import page, the shared panel, and the
// small fact and empty-state composables.


@Composable
internal fun ContactImportPage(
    result: ContactImportResult?,
    busy: Boolean,
    progress: Pair<Int, Int>?,
    start: () -> Unit,
    backup: () -> Unit
) {
    // Items in order: header, then the empty notice until a result exists or its status panel
    // after, a progress row only while busy, and the action buttons last.
    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        item { ImportPageHeader(result) }
        if (result == null) item { ImportPageEmptyNotice() } else item { ImportPageStatus(result) }
        if (busy) item { ImportPageProgress(progress) }
        item { ImportPageActions(result, busy, start, backup) }
    }
}

// Full-width rounded card that stacks its content in a padded column.
@Composable
internal fun ContactPanel(color: Color = Color.White, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ContactShape,
        color = color
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content()
        }
    }
}

@Composable
internal fun ContactFact(label: String, value: String) {
    Text(label, color = ContactInk, fontWeight = FontWeight.Bold)
    Text(value, color = textSecondary, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun ContactEmpty(title: String, subtitle: String) {
    ContactPanel { ContactFact(title, subtitle) }
}

@Composable
internal fun ContactBackupCard(backup: ContactBackup, open: () -> Unit) = Surface(Modifier.fillMaxWidth().clip(ContactShape).clickable(role = Role.Button, onClick = open), ContactShape, Color.White) {
    Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ArchiveMark(ArchiveGlyph.BACKUP, ContactGreen, ContactMint)
        // The id is zero-padded to at least three digits, so 7 shows as #007 and 1234 stays #1234.
        // created is read as epoch milliseconds and formatted with the China locale.
        Column(Modifier.weight(1f)) { ContactFact("备份 #${backup.id.toString().padStart(3, '0')}", SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(backup.created))) }
        Text("${backup.count} 位", color = ContactGreen, fontWeight = FontWeight.SemiBold)
        Icon(Icons.Default.ChevronRight, null, tint = primaryBlueDark)
    }
}

@Composable
internal fun ContactRestoreDialog(result: ContactRestoreResult, dismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text("知道了", color = primaryBlueDark) } },
        title = { Text(if (result.restored.isEmpty() && result.failed.isEmpty()) "联系人已存在" else "通讯录还原结果") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 350.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                item {
                    Text(
                        text = "检查 ${result.checked} 个联系人，恢复 ${result.restored.size}，跳过 ${result.skipped.size}，失败 ${result.failed.size}",
                        color = primaryBlueDark,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Sections keep this order, and each one vanishes when its list is empty. Skipped
                // and failed entries are listed by their label.
                resultSection("使用备份头像", result.imageUsed)
                resultSection("已存在", result.skipped.map { it.label })
                resultSection("未处理的 remote 头像", result.remoteUnhandled)
                resultSection("缺少头像缓存", result.missingPhotos)
                resultSection("恢复失败", result.failed.map { it.label })
            }
        }
    )
}

/**
 * Adds a header with the full count and at most 30 entries. For 45 entries it shows the first 30
 * plus one line for the other 15.
 */
private fun LazyListScope.resultSection(title: String, items: List<String>) {
    if (items.isEmpty()) return
    item { Text("$title ${items.size}", color = primaryBlueDark, fontWeight = FontWeight.Medium) }
    items(items.take(30)) { Text("· $it", color = textSubDefault) }
    if (items.size > 30) item { Text("另有 ${items.size - 30} 项未展开", color = textSubDefault) }
}

@Composable
internal fun ContactProgress(progress: Pair<Int, Int>?, label: String) {
    // A null progress reads as 0 of 0.
    val current = progress?.first ?: 0
    val total = progress?.second ?: 0
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label + if (total > 0) " · $current / $total" else "", color = primaryBlueDark)
        // With no total the bar is indeterminate and the label shows no count.
        if (total == 0) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // The fraction is clamped into 0..1, so 3 of 12 draws 0.25 and a done count above
            // total draws a full bar.
            LinearProgressIndicator(
                progress = { (current.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
internal fun ContactButton(text: String, enabled: Boolean, action: () -> Unit) {
    Button(
        onClick = action,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = primaryBlueDark),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
    ) { Text(text) }
}

/**
 * True only while the permission is granted at this moment; startImport checks it again on every
 * start.
 */
internal fun contactPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Each setter wraps its assignment in run, so it returns Unit and fits an expression body.
 */
internal fun setPermissionPurpose(
    state: MutableState<PermissionPurpose?>,
    purpose: PermissionPurpose?
) = run { state.value = purpose }
internal fun setError(state: MutableState<String?>, message: String?) = run { state.value = message }
internal fun setProgress(state: MutableState<Pair<Int, Int>?>, progress: Pair<Int, Int>?) =
    run { state.value = progress }
internal fun setQueryText(state: MutableState<String>, value: String) = run { state.value = value }
internal fun setImported(
    state: MutableState<ContactImportResult?>,
    result: ContactImportResult?
) = run { state.value = result }
private fun setRestoreResult(
    state: MutableState<ContactRestoreResult?>,
    result: ContactRestoreResult?
) = run { state.value = result }
private fun setArchiveRows(state: MutableState<List<ContactArchiveRow>>, rows: List<ContactArchiveRow>) =
    run { state.value = rows }
private fun setBackups(state: MutableState<List<ContactBackup>>, backups: List<ContactBackup>) =
    run { state.value = backups }
private fun setLabelText(state: MutableState<String>, value: String) = run { state.value = value }
private fun setGroupedRows(
    state: MutableState<Pair<String, List<ContactArchiveRow>>?>,
    rows: Pair<String, List<ContactArchiveRow>>?
) = run { state.value = rows }

/** The glyph of an import, backup or restore action on a rounded tile of the background colour. */
@Composable
internal fun ArchiveMark(glyph: ArchiveGlyph, tint: Color, background: Color, size: Dp = 42.dp) {
    Box(Modifier.size(size).clip(RoundedCornerShape(size / 3)).background(background), Alignment.Center) {
        // A when with no else must be exhaustive, so adding an ArchiveGlyph value needs a branch
        // here before this compiles.
        val icon = when (glyph) {
            ArchiveGlyph.IMPORT -> Icons.Default.Download
            ArchiveGlyph.BACKUP -> Icons.Default.Backup
            ArchiveGlyph.RESTORE -> Icons.Default.Restore
        }
        // The icon has no content description; the text beside it carries its meaning.
        Icon(icon, null, Modifier.size(size / 2), tint = tint)
    }
}

@Composable
internal fun ArchiveEmpty(title: String, detail: String) = ContactEmpty(title, detail)

@Composable
internal fun ArchiveProgress(progress: Pair<Int, Int>?, label: String) = ContactProgress(progress, label)

@Composable
internal fun LazyItemScope.ImportPageEmptyNotice() = archiveScopePanel()

@Composable
internal fun ImportPageStatus(result: ContactImportResult) = ContactPanel(ContactMint) {
    ContactFact("已导入 ${result.rowCount} 位联系人", if (result.rowCount == 0) "手机通讯录中没有可导入的联系人。" else "重复的联系人只保存一份。")
}

@Composable
internal fun ImportPageProgress(progress: Pair<Int, Int>?) = ContactProgress(progress, "正在导入")

@Composable
internal fun ImportPageActions(result: ContactImportResult?, busy: Boolean, start: () -> Unit, backup: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ContactButton(if (result == null) "导入通讯录" else "重新导入", !busy, start)
        if (result != null) ContactButton("选择联系人备份", !busy && result.rowCount > 0, backup)
    }
}

@Composable
internal fun ContactHistoryHeader() = Column(Modifier.padding(horizontal = 18.dp)) {
    ContactFact("本机备份", "打开一份备份，勾选要还原到手机通讯录的联系人。")
}

@Composable
internal fun ContactHistoryEmpty() = ContactEmpty("还没有备份", "先导入通讯录，再勾选联系人备份。")

@Composable
internal fun ContactRestoreSectionHeader(title: String, contacts: List<ArchivedContact>) =
    Text("$title ${contacts.size}", color = primaryBlueDark, fontWeight = FontWeight.Medium)
