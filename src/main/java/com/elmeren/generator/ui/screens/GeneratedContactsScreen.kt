/*
 * Shows the contacts recorded in GeneratedContactStore and lets the user pick some in edit mode
 * and delete them. GeneratedContactsScreen holds all state and loads records on Dispatchers.IO in
 * a LaunchedEffect keyed by a reload counter, so incrementing that counter re-reads the store.
 * Deletion goes through a confirm dialog, then straight to deleteSelected if hasPermissions is
 * true, or else through an explanation dialog and the system permission request, whose callback
 * calls deleteSelected. deleteSelected receives the screen's MutableState holders so its coroutine
 * can clear the selection, leave edit mode, bump reload and toggle busy. GeneratedContactRow draws
 * one record and becomes a checkbox toggle in edit mode.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elmeren.generator.data.GeneratedContact
import com.elmeren.generator.data.GeneratedContactStore
import com.elmeren.generator.ui.components.recordFormHeaderBrush
import com.elmeren.generator.ui.theme.backgroundBottom
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read and write access are requested together through the permission launcher and checked
 * together by hasPermissions.
 */
internal val CONTACT_DELETE_PERMISSIONS = arrayOf(
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS,
)

/**
 * True only if every entry in CONTACT_DELETE_PERMISSIONS is granted, so one denied permission
 * returns false and deletion is not started.
 */
internal fun hasPermissions(context: Context): Boolean {
    return CONTACT_DELETE_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) ==
            PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Takes the screen's state holders rather than plain values, so writes made later inside the
 * coroutine reach the screen. The screen passes its rememberCoroutineScope, so the launched work
 * is tied to the screen's composition.
 */
internal fun deleteSelected(
    rows: List<GeneratedContact>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selected: Set<Long>,
    context: Context,
    store: GeneratedContactStore,
    selectedIds: MutableState<LongArray>,
    editing: MutableState<Boolean>,
    reload: MutableIntState,
) {
    // A tap arriving while a deletion runs is dropped, so the same targets are never handed to
    // deleteTargets by two overlapping calls.
    if (busy.value) return
    // Matching against the current rows ignores selected ids no longer listed. If nothing matches,
    // it returns before setting busy, so no coroutine starts.
    val targets = rows.filter { it.rawId in selected }
    if (targets.isEmpty()) return
    // Set before launch so the controls bound to busy disable on the next recomposition, not after
    // the work finishes.
    busy.value = true
    scope.launch {
        try {
            // Only the store work runs on Dispatchers.IO. The rest of the coroutine resumes on the
            // scope's dispatcher, where the state writes and the Toast happen.
            val removed = withContext(Dispatchers.IO) {
                deleteTargets(targets, store)
            }
            // deleteTargets returns how many it removed, e.g. 5 targets with 3 removed gives 2
            // failed.
            val failed = targets.size - removed
            // Leaves edit mode as the screen's exitEditing does, clearing the selection.
            selectedIds.value = longArrayOf()
            editing.value = false
            // Changing the counter restarts the screen's LaunchedEffect, which lists the store
            // again so removed rows drop out.
            reload.intValue += 1
            // The partial message is used whenever at least one target was not removed, and it
            // reports both counts.
            val message = if (failed == 0) {
                "已清理 $removed 条联系人生成记录"
            } else {
                "已清理 $removed 条，$failed 条未能安全删除"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } finally {
            // Cleared in finally so the controls are re-enabled even if deleteTargets throws.
            busy.value = false
        }
    }
}

/**
 * Editing, selection and the two dialog flags use rememberSaveable and survive recreation.
 * Records, busy and the load flags use plain remember, so a recreated screen loads again.
 */
@Composable
fun GeneratedContactsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context so a new context gets the store that GeneratedContactStore.get returns for
    // it.
    val store = remember(context) { GeneratedContactStore.get(context) }
    val scope = rememberCoroutineScope()
    // null means the first load has not finished, which the list shows as loading rather than as
    // empty.
    var records by remember { mutableStateOf<List<GeneratedContact>?>(null) }
    var failedToLoad by remember { mutableStateOf(false) }
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val editingState = rememberSaveable { mutableStateOf(false) }
    var editing by editingState
    // The selection is kept as a LongArray, which a Bundle can hold, so it can be saved.
    val selectedIdsState = rememberSaveable { mutableStateOf(longArrayOf()) }
    var selectedIds by selectedIdsState
    // Keyed on the array reference, so every selection change must assign a new array. Mutating
    // the existing array would leave selected stale.
    val selected = remember(selectedIds) { selectedIds.toSet() }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var explainPermission by rememberSaveable { mutableStateOf(false) }
    // Not saved, so a recreated screen never starts out stuck in the busy state.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Empty while loading or after a failed load, so the edit and select-all controls stay hidden
    // then.
    val rows = records.orEmpty()

    fun exitEditing() {
        selectedIds = longArrayOf()
        editing = false
    }

    // While deleting, back is ignored; in edit mode it leaves edit mode first.
    fun goBack() {
        if (busy) return
        if (editing) {
            exitEditing()
        } else {
            onBack()
        }
    }

    // Both system back and the header arrow go through goBack, so they behave the same.
    BackHandler { goBack() }

    // runCatching turns an exception from store.list into the failure flag. A failure sets records
    // to null; a success clears failedToLoad and stores the list.
    LaunchedEffect(store, reload) {
        val loaded = withContext(Dispatchers.IO) {
            runCatching { store.list() }
        }
        failedToLoad = loaded.isFailure
        records = loaded.getOrNull()
    }

    // The callback ignores the result map and rechecks through hasPermissions, so it deletes only
    // when both permissions are held.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        if (hasPermissions(context)) {
            deleteSelected(rows, scope, busyState, selected, context, store, selectedIdsState, editingState, reloadState)
        } else {
            Toast.makeText(context, "未获得通讯录读写权限，未删除联系人", Toast.LENGTH_SHORT).show()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(recordFormHeaderBrush)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = ::goBack,
                enabled = !busy,
            ) { Text("<") }
            Text(
                "联系人生成记录",
                Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 19.sp,
            )
            // The edit toggle appears only when there is something to select; leaving edit mode
            // also clears the selection.
            if (rows.isNotEmpty()) {
                TextButton(
                    onClick = {
                        if (editing) {
                            exitEditing()
                        } else {
                            editing = true
                        }
                    },
                    enabled = !busy,
                ) { Text(if (editing) "完成" else "编辑", color = Color.White) }
            }
        }

        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    "以下为本应用自动创建的联系人",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
            }
            // A failed load takes precedence over the loading and empty states; the retry button
            // bumps reload to rerun the LaunchedEffect.
            if (failedToLoad) {
                item {
                    TextButton(onClick = { reload += 1 }) { Text("加载失败，点击重试") }
                }
            } else if (records == null) {
                item { Text("加载中") }
            } else if (rows.isEmpty()) {
                item { Text("暂无联系人生成记录") }
            } else {
                // Keys are rawId, so row identity stays stable across reloads. Each check or
                // uncheck builds a new array from the set, e.g. {1,2} plus 5 gives [1,2,5].
                items(rows, key = { it.rawId }) { contact ->
                    GeneratedContactRow(
                        record = contact,
                        editing = editing,
                        checked = selected.contains(contact.rawId),
                        enabled = !busy,
                        onChecked = { checked ->
                            selectedIds = if (checked) {
                                (selected + contact.rawId).toLongArray()
                            } else {
                                (selected - contact.rawId).toLongArray()
                            }
                        },
                    )
                }
            }
        }

        // The bottom bar shows only in edit mode with rows present, the same condition as the
        // header's edit toggle.
        if (editing && rows.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Compares counts only. For example, 4 rows with 4 selected ids makes the button
                // clear the selection, while 3 of 4 makes it select every rawId.
                val allSelected = selected.size == rows.size
                TextButton(
                    onClick = {
                        selectedIds = if (allSelected) longArrayOf() else rows.map { it.rawId }.toLongArray()
                    },
                    enabled = !busy,
                ) { Text(if (allSelected) "取消全选" else "全选") }
                Text(
                    "已选 ${selected.size} 条",
                    Modifier.weight(1f),
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // Enabled only with a non-empty selection and no deletion running; while busy the
                // label shows progress.
                Button(
                    onClick = { confirmDelete = true },
                    enabled = !busy && selected.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFAA3735)),
                ) { Text(if (busy) "删除中…" else "删除联系人") }
            }
        }
    }

    // The title counts selected ids, and deleteSelected deletes only those still present in rows.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    // Without contacts access, explain first before asking for it.
                    if (hasPermissions(context)) {
                        deleteSelected(rows, scope, busyState, selected, context, store, selectedIdsState, editingState, reloadState)
                    } else {
                        explainPermission = true
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
            title = {
                Text("删除 ${selected.size} 位自动创建的联系人？")
            },
            text = {
                Text("删除后无法恢复")
            },
        )
    }

    // Confirming launches the system request for both permissions; the outcome is handled in the
    // permissionLauncher callback above.
    if (explainPermission) {
        AlertDialog(
            onDismissRequest = { explainPermission = false },
            confirmButton = {
                TextButton(onClick = {
                    explainPermission = false
                    permissionLauncher.launch(CONTACT_DELETE_PERMISSIONS)
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { explainPermission = false }) { Text("取消") }
            },
            title = {
                Text("需要通讯录权限")
            },
            text = {
                Text("需要通讯录读写权限")
            },
        )
    }
}

/**
 * When editing is true the whole row is one toggleable checkbox target; otherwise the row takes no
 * input.
 */
@Composable
internal fun GeneratedContactRow(
    record: GeneratedContact,
    editing: Boolean,
    checked: Boolean,
    enabled: Boolean,
    onChecked: (Boolean) -> Unit,
) {
    // The date is formatted once per createdAt with the default locale's date-time style, treating
    // createdAt as epoch milliseconds as java.util.Date does.
    val date = remember(record.createdAt) {
        DateFormat.getDateTimeInstance().format(Date(record.createdAt))
    }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (editing) {
                        // toggleable gives the row a checkbox role for accessibility and forwards
                        // the new value to onChecked; enabled false blocks toggling while busy.
                        Modifier.toggleable(
                            value = checked,
                            enabled = enabled,
                            role = Role.Checkbox,
                            onValueChange = onChecked,
                        )
                    } else {
                        Modifier
                    },
                )
                .heightIn(min = 74.dp)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editing) {
                // onCheckedChange is null so the checkbox does not handle taps itself; the row's
                // toggleable handles them.
                Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
            } else {
                // A plain tinted square fills the leading slot outside edit mode, keeping the text
                // column aligned.
                Surface(
                    Modifier.size(40.dp),
                    RoundedCornerShape(10.dp),
                    backgroundBottom,
                ) {}
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    record.name,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    record.number,
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // Shows the record's source and the cached date on one line.
                Text(
                    "${record.source} · $date",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
