package com.elmeren.generator.ui.screens

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import com.elmeren.generator.data.SmsHelper

/**
 * 短信理由对话框确认：关闭理由弹窗；若能构建设为默认短信的 Intent 则拉起系统授权，
 * 否则若已是默认短信应用则直接执行生成，否则提示无法打开默认短信应用设置。
 */
internal class DefaultSmsRationaleConfirmAction(
    private val context: Context,
    private val defaultSmsRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val setShowDefaultSmsRationaleDialog: (Boolean) -> Unit,
    private val setPendingSmsInsertAfterRole: (Boolean) -> Unit,
    private val setMessage: (String) -> Unit,
    private val onGenerateClick: () -> Unit
) : () -> Unit {
    /**
     * Hides the rationale dialog first, so it never stays open whichever branch runs.
     */
    override fun invoke() {
        setShowDefaultSmsRationaleDialog(false)
        val intent = buildRequestDefaultSmsIntent(context)
        when {
            intent != null -> {
                // Set before launch so the flag is already true when the role request's result
                // comes back.
                setPendingSmsInsertAfterRole(true)
                defaultSmsRoleLauncher.launch(intent)
            }
            // Reached only when no request Intent can be built; if this app already holds the
            // role, generation runs without asking.
            SmsHelper.isDefaultSmsApp(context) -> onGenerateClick()
            else -> setMessage("无法打开系统默认短信应用设置")
        }
    }
}

/**
 * The system's request to make this app the default SMS app: the SMS role request, or before
 * Android 10 the change-default dialog. Null when the app already holds it or the role is missing.
 */
internal fun buildRequestDefaultSmsIntent(context: Context): Intent? {
    if (SmsHelper.isDefaultSmsApp(context)) return null
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
    }
    val roles = context.getSystemService(RoleManager::class.java) ?: return null
    return if (roles.isRoleAvailable(RoleManager.ROLE_SMS)) roles.createRequestRoleIntent(RoleManager.ROLE_SMS) else null
}
