/*
 * Checks contact permissions and then restores the picked archived contacts on Dispatchers.IO. The
 * outcome goes out through the given state holders. If a permission is missing, the function sets
 * permission.value to a purpose and returns without restoring, so the caller must call it again
 * after the grant. The busy and progress states pass straight through to restoreContacts.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ArchivedContact
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startRestoreContacts(
    context: Context,
    permission: MutableState<PermissionPurpose?>,
    store: ContactArchiveStore,
    picked: List<ArchivedContact>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
    results: MutableState<ContactRestoreResult?>,
    onRestored: () -> Unit,
) {
    // Both read and write access are needed; ask for whichever is missing first.
    if (!contactPermission(context, Manifest.permission.READ_CONTACTS)) {
        permission.value = PermissionPurpose.CHECK_CONTACT_ARCHIVE
        return
    }
    if (!contactPermission(context, Manifest.permission.WRITE_CONTACTS)) {
        permission.value = PermissionPurpose.RESTORE_CONTACT_ARCHIVE
        return
    }
    val restored = withContext(Dispatchers.IO) {
        restoreContacts(store, picked, scope, busy, progress)
    }
    // onRestored runs only when at least one contact was restored, and before results is
    // published.
    if (restored.restored.isNotEmpty()) {
        onRestored()
    }
    results.value = restored
}
