package com.elmeren.generator.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.data.ContactBackup
import com.elmeren.generator.data.ContactImportResult
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.theme.primaryBlueDark
import com.elmeren.generator.ui.theme.textSubDefault

@Composable
private fun ContactRestoreDialog(result: ContactRestoreResult, dismiss: () -> Unit) {
    // The already-exists title is used only when nothing was restored and nothing failed. Skipped
    // or photo-related entries alone do not switch it to the results title.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text("知道了", color = primaryBlueDark) } },
        title = { Text(if (result.restored.isEmpty() && result.failed.isEmpty()) "联系人已存在" else "通讯录还原结果") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 350.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The summary line always comes first, before any section, even when every list is
                // empty.
                item {
                    Text(
                        text = "检查 ${result.checked} 个联系人，恢复 ${result.restored.size}，跳过 ${result.skipped.size}，失败 ${result.failed.size}",
                        color = primaryBlueDark,
                        fontWeight = FontWeight.Medium
                    )
                }
                resultSection("使用备份头像", result.imageUsed)
                resultSection("已存在", result.skipped)
                resultSection("未处理的 remote 头像", result.remoteUnhandled)
                resultSection("缺少头像缓存", result.missingPhotos)
                resultSection("恢复失败", result.failed)
            }
        }
    )
}

/**
 * Sections with no entries add no rows. Longer lists show only their first 30 entries plus a count
 * of the rest, e.g. 45 entries give 30 rows and a line for the other 15, which keeps the dialog's
 * list short.
 */
private fun LazyListScope.resultSection(title: String, items: List<String>) {
    if (items.isEmpty()) return
    item { Text("$title ${items.size}", color = primaryBlueDark, fontWeight = FontWeight.Medium) }
    items(items.take(30)) { Text("· $it", color = textSubDefault) }
    if (items.size > 30) item { Text("另有 ${items.size - 30} 项未展开", color = textSubDefault) }
}

@Composable
private fun ContactProgress(progress: Pair<Int, Int>?, label: String) {
    val current = progress?.first ?: 0
    val total = progress?.second ?: 0
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label + if (total > 0) " · $current / $total" else "", color = primaryBlueDark)
        // A null progress or a total of 0 gives an indeterminate bar with no count, which also
        // avoids dividing by zero below.
        if (total == 0) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // The fraction is clamped to 0..1, so a current above the total shows a full bar. For
            // example, 3 of 4 shows 0.75.
            LinearProgressIndicator(
                progress = { (current.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun ContactButton(text: String, enabled: Boolean, action: () -> Unit) {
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
 * True only when the permission is granted at the moment of the call. The answer is not stored.
 */
private fun Context.contactPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Each setter replaces the whole value and returns Unit through run. Passing null clears the
 * dialog, progress or result it holds.
 */
private fun setPermissionPurpose(
    state: MutableState<PermissionPurpose?>,
    purpose: PermissionPurpose?
) = run { state.value = purpose }
private fun setProgress(state: MutableState<Pair<Int, Int>?>, progress: Pair<Int, Int>?) =
    run { state.value = progress }
private fun setQueryText(state: MutableState<String>, value: String) = run { state.value = value }
private fun setImportResult(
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

private fun setSelectedKeys(
    state: MutableState<Set<String>>,
    keys: Set<String>
) = run { state.value = keys }
private fun setLabelText(state: MutableState<String>, value: String) = run { state.value = value }
private fun setGroupedRows(
    state: MutableState<Pair<String, List<ContactArchiveRow>>?>,
    rows: Pair<String, List<ContactArchiveRow>>?
) = run { state.value = rows }
