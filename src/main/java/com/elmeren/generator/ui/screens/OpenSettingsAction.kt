/*
 * Clears the restore result and the settings-permission flag, then tries to open the system
 * default-apps settings screen through the given launcher. A failed launch sets an error message
 * instead of throwing.
 */
package com.elmeren.generator.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsRestoreResult

internal class OpenSettingsAction(
    val restoreResult: MutableState<SmsRestoreResult?>,
    val permissionForSettings: MutableState<Boolean>,
    val settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Both states are reset before the launch, so they stay cleared even if the launch fails.
        restoreResult.value = null; permissionForSettings.value = false
        // When the default-apps settings screen can't be opened, tell the user to go there by hand.
        runCatching { settingsLauncher.launch(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
            .onFailure { error.value = "请到手机系统设置恢复原短信应用。" }
    }
}
