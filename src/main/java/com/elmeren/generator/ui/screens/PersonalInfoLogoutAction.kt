/*
 * Logs out on invoke: it hides the dialog, launches one coroutine on the given scope that deletes
 * the backend session if one exists, then clears the stored session and calls onLogout.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.UserSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PersonalInfoLogoutAction(
    private val scope: CoroutineScope,
    private val showLogoutDialog: MutableState<Boolean>,
    private val context: Context,
    private val onLogout: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Cleared before the launch so the dialog closes at once rather than after the network
        // call.
        showLogoutDialog.value = false
        scope.launch {
            val session = BackendApi.session(context)
            // A failed server-side logout only warns; the local session is cleared regardless.
            if (session != null) try {
                BackendApi.call("DELETE", "/auth/session", null, session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, "已退出此设备，服务端暂时无法连接", Toast.LENGTH_SHORT).show()
            }
            UserSessionStore.logout(context)
            onLogout()
        }
    }
}
