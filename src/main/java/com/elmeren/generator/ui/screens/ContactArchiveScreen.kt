/*
 * Draws every page of the contact archive flow from one composable, with the page argument
 * choosing among import, backup selection, backup history and backup detail. All page state lives
 * in local remembered holders, which are handed to startImport, startRestore and the confirm
 * action so they can report progress, errors and results back to the screen. A keyed effect loads
 * the history or the rows for the page off the main thread, and a second effect filters those rows
 * whenever the search text changes. Permission requests run in two steps: the permission holder
 * opens an explanation dialog, and its confirm button launches the matching system request, whose
 * result launcher restarts the import or restore on a grant. Restoring also needs a separate
 * confirmation dialog, and ContactRow draws each selectable entry in the lists.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavController
import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactBackup
import com.elmeren.generator.data.ContactImportResult
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.elmeren.generator.data.ArchivedContact
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextSecondary

/**
 * Public ink colour, used here for the screen title and for each contact's name in ContactRow.
 */
val ContactInk = Color(0xFF17314D)

/**
 * Zero padding shared by the selection list and the history list.
 */
private val ContactPadding = PaddingValues(0.dp)

/**
 * backupId is read only on the SELECT and DETAIL pages, where it is passed to store.rows. Because
 * it is also a key of the loading effect, changing it reloads the rows.
 */
@Composable
fun ContactArchiveScreen(page: ContactArchivePage, nav: NavController, backupId: Long? = null) {
    val context = LocalContext.current
    // A new store is built only when the context changes, so recompositions reuse the same
    // instance.
    val store = remember(context) { ContactArchiveStore(context) }
    val scope = rememberCoroutineScope()
    // 权限说明弹窗的状态在重建后保留。
    val permission = rememberSaveable { mutableStateOf<PermissionPurpose?>(null) }
    // Starts true on every page except IMPORT, which loads nothing. The loading effect's finally
    // block clears it on every page, whether the load succeeds or fails.
    val loading = remember { mutableStateOf(page != ContactArchivePage.IMPORT) }
    val busy = remember { mutableStateOf(false) }
    // Passed unchanged to ContactImportPage and ContactProgress, which decide how the two numbers
    // are shown.
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val imported = remember { mutableStateOf<ContactImportResult?>(null) }
    val restore = remember { mutableStateOf<ContactRestoreResult?>(null) }
    val rows = remember { mutableStateOf(emptyList<ContactArchiveRow>()) }
    val history = remember { mutableStateOf(emptyList<ContactBackup>()) }
    // Holds row keys, not rows, so a selection made under one search still counts when the list is
    // filtered differently.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // 搜索词在重建后保留。
    val query = rememberSaveable { mutableStateOf("") }
    // Keeps each filter result together with the query that produced it, so results from an older
    // query can be recognised and ignored.
    val asyncMatches = remember { mutableStateOf<Pair<String, List<ContactArchiveRow>>?>(null) }
    val askRestore = rememberSaveable { mutableStateOf(false) }
    // A blank query shows all rows. Otherwise only matches computed for exactly the current text
    // are used, and the list is empty until they arrive. For example, if the stored pair is for
    // "a" but the field now reads "an", no rows show until the filter for "an" finishes.
    val visibleRows = if (query.value.isBlank()) rows.value else {
        val matches = asyncMatches.value
        if (matches != null && matches.first == query.value) matches.second else emptyList()
    }
    // 读联系人需要运行时权限；说明确认后才启动系统授权对话框。
    val readLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            startImport(context, scope, permission, busy, error, progress, store, imported)
        } else {
            error.value = "未授权读取通讯录，尚未导入。"
        }
    }
    // Used when the purpose is CHECK_CONTACT_ARCHIVE. A grant reruns startRestore, and a denial
    // reports that duplicates cannot be checked.
    val restoreReadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            startRestore(scope, rows, selected, busy, error, progress, context, nav, permission, store, restore)
        } else {
            error.value = "未授权读取通讯录，无法检查重复联系人。"
        }
    }
    // Used when the purpose is RESTORE_CONTACT_ARCHIVE. A grant reruns the same startRestore call,
    // and a denial reports that nothing was restored.
    val restoreWriteLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                startRestore(scope, rows, selected, busy, error, progress, context, nav, permission, store, restore)
            } else {
                error.value = "未授权写入通讯录，联系人未还原。"
            }
        }
    // 进入页面时读取本机备份记录或备份中的联系人。
    LaunchedEffect(page, backupId) {
        try {
            when (page) {
                ContactArchivePage.IMPORT -> Unit
                ContactArchivePage.HISTORY -> {
                    history.value = withContext(Dispatchers.IO) { store.history() }
                }
                ContactArchivePage.SELECT, ContactArchivePage.DETAIL -> {
                    // The DETAIL page starts with every loaded row selected, while the SELECT page
                    // starts with nothing selected.
                    val loaded = withContext(Dispatchers.IO) { store.rows(backupId) }
                    rows.value = loaded
                    if (page == ContactArchivePage.DETAIL) selected.value = rows.value.map { it.key }.toSet()
                }
            }
        } catch (exception: Exception) {
            // Rethrowing cancellation lets the effect stop quietly when the screen leaves
            // composition or its keys change, instead of showing a read error.
            if (exception is CancellationException) throw exception
            error.value = "本机通讯录档案暂时无法读取。"
        } finally {
            loading.value = false
        }
    }
    // 搜索稍作延迟后在默认线程过滤已加载的联系人。
    LaunchedEffect(query.value, rows.value) {
        if (query.value.isBlank()) {
            asyncMatches.value = null
        } else {
            val active = query.value
            delay(100)
            val found = withContext(Dispatchers.Default) {
                // The filter runs on the Default dispatcher against the rows holder, using the
                // captured query text.
                filterContactRows(rows, active)
            }
            // Stored under the captured text, so the visibleRows check discards it if the field
            // has changed since then.
            asyncMatches.value = active to found
        }
    }
    // 忙碌时拦截返回键。
    BackHandler(enabled = busy.value) {}
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // 忙碌时禁用返回按钮。
            IconButton(onClick = { nav.popBackStack() }, enabled = !busy.value) {
                Text("<")
            }
            Text(when (page) {
                // The IMPORT title changes once an import result is stored.
                ContactArchivePage.IMPORT -> if (imported.value == null) "导入通讯录" else "导入完成"
                ContactArchivePage.SELECT -> "备份通讯录"
                ContactArchivePage.HISTORY -> "还原通讯录"
                ContactArchivePage.DETAIL -> "备份详情"
            }, Modifier.weight(1f), color = ContactInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // 备份和详情页在有可见联系人时提供全选。
            if ((page == ContactArchivePage.SELECT || page == ContactArchivePage.DETAIL) && visibleRows.isNotEmpty()) {
                // Only visible rows are checked and toggled, so hidden selections survive. For
                // example, with {a,b} selected and rows a,c visible, the button adds keys to give
                // {a,b,c}. Pressing it again removes a and c, leaving {b}.
                val allSelected = visibleRows.isNotEmpty() && visibleRows.all { selected.value.contains(it.key) }
                TextButton(
                    onClick = {
                        val keys = visibleRows.map { it.key }.toSet()
                        selected.value = if (allSelected) selected.value - keys else selected.value + keys
                    },
                    enabled = !busy.value
                ) { Text(if (allSelected) "取消全选" else "全选") }
            }
        }
        // 错误信息显示在标题下方。
        error.value?.let { message ->
            Text(
                message,
                Modifier.padding(horizontal = 18.dp, vertical = 5.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // While loading is true, a centred spinner replaces all page content below the title row
        // and error text.
        if (loading.value) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        } else when (page) {
            ContactArchivePage.IMPORT -> ContactImportPage(
                imported.value,
                busy.value,
                progress.value,
                start = {
                    startImport(context, scope, permission, busy, error, progress, store, imported)
                },
                backup = { nav.navigate("contact_archive_select") { launchSingleTop = true } }
            )
            ContactArchivePage.SELECT, ContactArchivePage.DETAIL -> {
                // 有联系人时显示搜索框。
                if (rows.value.isNotEmpty()) {
                    OutlinedTextField(
                        query.value,
                        { query.value = it },
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                        enabled = !busy.value,
                        placeholder = { Text("搜索联系人") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                }
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = ContactPadding,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The first list item is either the empty message or the shown-count header,
                    // never both.
                    if (visibleRows.isEmpty()) item { EmptyRowsMessage(page, rows) }
                    else item { ShownCountText(visibleRows, selected) }
                    // Items are keyed by row key, and LazyColumn requires those keys to be unique
                    // within visibleRows.
                    items(visibleRows.size, key = { visibleRows[it].key }) { ContactRowItem(visibleRows, selected, busy)(this, it) }
                }
                // The action bar is hidden when the loaded list is empty.
                if (rows.value.isNotEmpty()) Surface(color = Color.White, shadowElevation = 3.dp) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (busy.value) ContactProgress(progress.value, if (page == ContactArchivePage.SELECT) "正在备份" else "正在检查并还原")
                        // The label counts every selected key, including rows hidden by the
                        // search. The button is enabled only when not busy and at least one key is
                        // selected.
                        ContactButton(
                            if (page == ContactArchivePage.SELECT)
                                "备份已选 ${selected.value.size} 位"
                            else "还原已选 ${selected.value.size} 位",
                            !busy.value && selected.value.isNotEmpty(),
                            // Backing up goes behind the trial gate; restoring asks first.
                            ContactArchiveConfirmAction(page, context, nav, scope, askRestore, selected, error, progress, busy, store)
                        )
                    }
                }
            }
            ContactArchivePage.HISTORY -> {
                LazyColumn(
                    contentPadding = ContactPadding,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The header is always the first item, even when the history is empty.
                    item { ContactHistoryHeader() }
                    if (history.value.isEmpty()) item { ContactHistoryEmpty() }
                    // Keyed by backup id, so each id may appear only once in the history list.
                    items(history.value.size, key = { history.value[it].id }) { BackupItemContent(history.value, nav, it) }
                }
            }
        }
    }
    // 先展示权限说明，确认后再向系统申请权限。
    permission.value?.let { allowed ->
        PermissionExplanationDialog(
            allowed,
            onDismiss = { permission.value = null },
            onConfirm = {
                permission.value = null
                when (allowed) {
                    // Each purpose maps to one launcher. Import and the duplicate check request
                    // READ_CONTACTS, restore requests WRITE_CONTACTS, and any other purpose does
                    // nothing here.
                    PermissionPurpose.IMPORT_CONTACT_ARCHIVE ->
                        readLauncher.launch(Manifest.permission.READ_CONTACTS)
                    PermissionPurpose.CHECK_CONTACT_ARCHIVE ->
                        restoreReadLauncher.launch(Manifest.permission.READ_CONTACTS)
                    PermissionPurpose.RESTORE_CONTACT_ARCHIVE ->
                        restoreWriteLauncher.launch(Manifest.permission.WRITE_CONTACTS)
                    else -> Unit
                }
            }
        )
    }
    // 还原会真实写入系统联系人，必须经过单独确认。
    if (askRestore.value) {
        // The confirm button closes the dialog before starting the restore, so the restore never
        // runs with the prompt still open.
        AlertDialog(
            onDismissRequest = { askRestore.value = false },
            confirmButton = {
                TextButton(onClick = {
                    askRestore.value = false
                    startRestore(scope, rows, selected, busy, error, progress, context, nav, permission, store, restore)
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { askRestore.value = false }) { Text("取消") } },
            title = { Text("还原 ${selected.value.size} 位联系人？") },
            text = { Text("联系人将写入本机通讯录。") }
        )
    }
    // 还原完成后显示结果。
    restore.value?.let { result ->
        ContactRestoreDialog(result, dismiss = { restore.value = null })
    }
}

// Colour constants used by the contact list.

private val ContactSand = Color(0xFFFFEDD8)
/**
 * Sand and brown form the third avatar tone pair in ContactRow.
 */
private val ContactBrown = Color(0xFF884918)

// Draws one selectable contact entry.
@Composable
internal fun ContactRow(contact: ArchivedContact, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    // Clicking anywhere on the card toggles the contact, and a checked entry takes the ContactIce
    // background.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .clickable(enabled = enabled, onClick = onToggle),
        color = if (checked) ContactIce else Color.White,
    ) {
        Row(
            modifier = Modifier.padding(start = 11.dp, top = 7.dp, end = 6.dp, bottom = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar background/foreground pair, chosen from the label's hash.
            val tone = listOf(
                ContactIce to PrimaryBlueDark,
                ContactMint to ContactGreen,
                ContactSand to ContactBrown,
            )[(contact.label.hashCode() and Int.MAX_VALUE) % 3]
            // Masking with Int.MAX_VALUE clears the sign bit, so a negative hash still gives an
            // index from 0 to 2. For example, a hash of -7 becomes 2147483641, and 2147483641 % 3
            // is 1, whereas -7 % 3 would be -1. Because the index comes only from the label, the
            // same name always gets the same tone.
            Box(
                modifier = Modifier
                    .size(39.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(tone.first),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar shows the first character of the label in uppercase, drawn in the
                // tone's foreground colour.
                Text(
                    contact.label.first().toString().uppercase(),
                    color = tone.second,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    contact.label,
                    color = ContactInk,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Phones are listed before emails, joined with a middle dot.
                val detail = (contact.phones + contact.emails).joinToString(" · ")
                // When a contact has no phones and no emails, the joined text is empty and this
                // fallback is shown instead.
                Text(
                    detail.ifBlank { "未填写号码或邮箱" },
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The checkbox ignores the value it receives and calls the same onToggle as the card.
            // Remembering the wrapper keyed on onToggle keeps the lambda the same across
            // recompositions until onToggle changes.
            Checkbox(checked = checked, onCheckedChange = remember(onToggle) { { _: Boolean -> onToggle() } }, enabled = enabled)
        }
    }
}
