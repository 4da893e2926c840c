/*
 * Handles the backup-existing button. On the detail page it only raises the shared askRestore
 * flag, unless the membership-binding check redirects first. On other pages it backs up the
 * selected contacts in a coroutine behind the device-trial gate. That path clears error and
 * progress and sets busy before launching, and the finally block resets busy and progress however
 * the coroutine ends.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.ui.components.TrialFeature
import com.elmeren.generator.ui.components.redirectIfMembershipBindingRequired
import com.elmeren.generator.ui.components.withDeviceTrial
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 备份既有按钮 action：详情页 → 询问式恢复对话框；其他页 → 经设备试用门控后
 * 备份已选联系人。
 */
class ContactArchiveConfirmAction(
    private val page: ContactArchivePage,
    private val context: Context,
    private val nav: NavController,
    private val scope: CoroutineScope,
    private val askRestore: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val progress: MutableState<Pair<Int, Int>?>,
    private val busy: MutableState<Boolean>,
    private val store: ContactArchiveStore,
) : () -> Unit {
    override fun invoke() {
        if (page == ContactArchivePage.DETAIL) {
            // 详情页「备份既有」→ 询问式对话框，用户确认后再走恢复。
            // 需要绑定会员时先跳转引导，不打开询问对话框。
            if (!redirectIfMembershipBindingRequired(context, nav)) {
                /* 在询问对话框中确认覆盖恢复 */ askRestore.value = true
            }
            return
        }
        // The selection is read once here, so later changes to the selection do not alter this
        // backup.
        val keys = selected.value
        error.value = null
        progress.value = null
        busy.value = true
        scope.launch {
            try {
                withDeviceTrial(context, nav, TrialFeature.CONTACTS_BACKUP) {
                    backupSelectedContacts(context, keys, nav, store, scope, busy, progress, it)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cancelled scope stops the coroutine instead
                // of showing the retry message.
                if (e is CancellationException) throw e
                error.value = "备份未完成，请重试。"
            } finally {
                busy.value = false
                progress.value = null
            }
        }
    }
}
