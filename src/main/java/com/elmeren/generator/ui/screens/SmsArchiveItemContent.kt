/*
 * Draws one stored-message row of the archive list by index, wiring its checkbox and show actions
 * to shared Compose state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elmeren.generator.data.BackupSms
import com.elmeren.generator.data.StoredSms

internal class SmsArchiveItemContent(
    private val items: List<StoredSms>,
    private val page: SmsArchivePage,
    private val busy: MutableState<Boolean>,
    private val checked: MutableState<Set<String>>,
    private val shownSms: MutableState<BackupSms?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val stored = items[index]
            // The checked value is null on every page except SELECT.
            SmsArchiveRow(
                sms = stored.sms,
                checked = if (page == SmsArchivePage.SELECT) stored.key in checked.value else null,
                onToggleChecked = {
                    // Selection is locked while a snapshot is being written
                    if (!busy.value) {
                        // Assigning a new set instead of mutating the old one lets the state
                        // notice the change; toggling b on {a} gives {a, b}, and toggling it again
                        // gives {a}.
                        checked.value = if (stored.key in checked.value) {
                            checked.value - stored.key
                        } else {
                            checked.value + stored.key
                        }
                    }
                },
                onShow = { shownSms.value = stored.sms },
            )
        }
    }
}
