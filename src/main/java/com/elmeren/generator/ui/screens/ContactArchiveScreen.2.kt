package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactBackup
import com.elmeren.generator.data.ContactImportResult
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.components.TrialFeature
import com.elmeren.generator.ui.components.withDeviceTrial
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun purposeValue(state: MutableState<PermissionPurpose>): PermissionPurpose = state.value

private fun busyValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBusyValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun progress(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun importedResult(state: MutableState<ContactImportResult?>): ContactImportResult? = state.value

private fun restoreResult(state: MutableState<ContactRestoreResult?>): ContactRestoreResult? = state.value

fun archiveRows(state: MutableState<List<ContactArchiveRow>>): List<ContactArchiveRow> = state.value

private fun backups(state: MutableState<List<ContactBackup>>): List<ContactBackup> = state.value

fun selectedKeys(state: MutableState<Set<String>>): Set<String> = state.value

private fun textValue(state: MutableState<String?>): String? = state.value

private fun pairRows(state: MutableState<Pair<String, List<ContactArchiveRow>>?>): Pair<String, List<ContactArchiveRow>>? = state.value

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun reportProgress(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
    done: Int,
    total: Int
) {
    // The callback runs on the IO thread, so each update is posted through scope instead of
    // writing progress directly.
    scope.launch {
        // Late updates after the operation has finished are ignored.
        if (isBusy(busy)) {
            setProgress(progress, done to total)
        }
    }
}

private fun startImport(
    context: Context,
    scope: CoroutineScope,
    permission: MutableState<PermissionPurpose>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<Pair<Int, Int>?>,
    store: ContactArchiveStore,
    imported: MutableState<ContactImportResult?>
) {
    // Without READ_CONTACTS nothing starts and busy stays untouched; only the permission purpose
    // is recorded.
    if (!contactPermission(context, Manifest.permission.READ_CONTACTS)) {
        setPermissionPurpose(permission, PermissionPurpose.IMPORT_CONTACT_ARCHIVE)
        return
    }
    // The busy check comes after the permission check, so a repeated tap during an import is
    // ignored.
    if (isBusy(busy)) return

    setError(error, null)
    setProgress(progress, null)
    // Busy is set before launching, so a second call made before the coroutine starts is already
    // rejected.
    setBusy(busy, true)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                val backup = store.writeBackup { done, total -> reportProgress(scope, busy, progress, done, total) }
                // A backup with zero rows gives an empty result rather than one pointing at an
                // archive id.
                if (backup.rowCount > 0) {
                    ContactImportResult(
                        rowCount = backup.rowCount,
                        archiveId = backup.id,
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
            // A SecurityException means contacts could not be read, so it gets its own message.
            setError(error,
                if (e is SecurityException) {
                    "未能读取通讯录，请检查系统权限。"
                } else {
                    "导入未完成，请重试。"
                }
            )
        } finally {
            // Busy is cleared before progress, so any reportProgress update that arrives later
            // sees busy false and is dropped.
            setBusy(busy, false)
            setProgress(progress, null)
        }
    }
}

fun startRestore(
    scope: CoroutineScope,
    rows: MutableState<List<ContactArchiveRow>>,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<Pair<Int, Int>?>,
    context: Context,
    controller: NavController,
    permission: MutableState<PermissionPurpose>,
    store: ContactArchiveStore,
    results: MutableState<ContactRestoreResult?>
) {
    // Only rows still present in the list are restored; selected keys with no matching row are
    // ignored.
    val selectedContacts = archiveRows(rows)
        .filter { row -> row.key in selectedKeys(selected) }
        .map { row -> row.contact }
    // An empty selection or a running operation makes this call a no-op.
    if (selectedContacts.isEmpty() || isBusy(busy)) return

    setError(error, null)
    setProgress(progress, null)
    setBusy(busy, true)
    scope.launch {
        try {
            withDeviceTrial(
                context = context,
                controller = controller,
                feature = TrialFeature.CONTACTS_RESTORE
            ) {
                restoreContacts(
                    context = context,
                    permission = permission,
                    store = store,
                    contacts = selectedContacts,
                    scope = scope,
                    busy = busy,
                    progress = progress,
                    results = results
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            setError(error, "还原未完成。可重试，系统中已存在的联系人会跳过。")
        } finally {
            setBusy(busy, false)
            setProgress(progress, null)
        }
    }
}
