package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.ui.components.TrialFeature
import com.elmeren.generator.ui.components.withDeviceTrial

/**
 * busy is reset in finally, so it drops back to false whether saving succeeds, the trial gate
 * refuses, or an exception is caught.
 */
internal suspend fun runSmsBackupTrial(
    context: Context,
    nav: NavController,
    checked: MutableState<Set<String>>,
    store: SmsBackupStore,
    readDenied: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The checked set is read once here, before the trial check runs.
        val messages = checked.value
        context.withDeviceTrial(nav, TrialFeature.SMS_BACKUP) { store.save(messages) }
    } catch (ex: Exception) {
        applySmsReadError(readDenied, error, ex)
    } finally {
        busy.value = false
    }
}
