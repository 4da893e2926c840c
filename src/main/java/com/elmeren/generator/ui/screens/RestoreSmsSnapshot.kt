/*
 * Writes a snapshot of the chosen keys on the IO dispatcher, then runs the supplied callback and
 * opens that snapshot's detail route.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavController

import com.elmeren.generator.data.SmsBackupStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreSmsSnapshot(
    private val nav: NavController,
    private val store: SmsBackupStore,
    private val keys: Set<String>,
) : suspend (() -> Unit) -> Unit {
    override suspend fun invoke(setBusy: () -> Unit) {
        val id = withContext(Dispatchers.IO) { store.createSnapshot(keys) }
        setBusy()
        // Popping sms_archive_select inclusively removes the selection screen from the back stack.
        nav.navigate("sms_archive_detail/$id") { popUpTo("sms_archive_select") { inclusive = true } }
    }
}
