/*
 * Refreshes the account profile from the backend in a loop while token stays the stored session.
 * Each round waits out remainingForegroundTime, a Ref shared with the caller so that the unelapsed
 * part of a cancelled wait carries over, then resets it to twenty minutes and fetches the profile.
 * The response updates SMS restrictions, the stored profile and feedback status; a 401 or 403 for
 * the current token logs out instead.
 */
package com.elmeren.generator.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.SmsGenerationAudit
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.devicePolicyId
import com.elmeren.generator.data.guestDeviceId
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class StartupRefreshJob(
        private val context: Context,
        private val token: String,
        private val remainingForegroundTime: Ref.LongRef,
        private val feedbackInbox: FeedbackInbox?,
        private val finishStartup: () -> Unit,
        private val smsBlocked: MutableState<Boolean>,
        private val profileVersion: MutableIntState,
        private val sessionVersion: MutableIntState,
) {
    suspend fun run(scope: CoroutineScope) {
                            // Checked before each wait; the session is checked again after the
                            // request returns.
                            while (scope.isActive && BackendApi.session(context) == token) {
                                val start = SystemClock.elapsedRealtime()
                                // Example: cancelled 300000 ms into a 1200000 ms wait, the finally
                                // block stores 900000 ms, so the next run waits only that long.
                                try {
                                    delay(remainingForegroundTime.element)
                                } finally {
                                    // Keep only the part of the wait that has not elapsed yet.
                                    remainingForegroundTime.element = (remainingForegroundTime.element -
                                            (SystemClock.elapsedRealtime() - start)).coerceAtLeast(0L)
                                }
                                // Reached only after a complete wait, since a cancelled delay
                                // throws; the next round waits the full 1200000 ms.
                                remainingForegroundTime.element = 20 * 60 * 1000L
                                try {
                                    val client = BackendApi.clientInfo(context)
                                    // The guest device identifier is sent only for guest logins
                                    // and, like the policy identifier, only when it is non-null.
                                    devicePolicyId(context)?.let { client.put("sms_device_id", it) }
                                    if (UserSessionStore.getLoginType(context) == UserSessionStore.LoginType.GUEST) {
                                        guestDeviceId(context)?.let {
                                            client.put("guest_device_id", it)
                                        }
                                    }
                                    val inbox = feedbackInbox
                                    // Feedback status is requested only until the inbox holds a
                                    // startup status.
                                    if (inbox != null && !inbox.hasStartupStatus) {
                                        client.put("include_feedback_status", true)
                                    }
                                    val profile = BackendApi.accountProfile(token, client)
                                    // Drops a response that arrived after the session changed, so
                                    // it never touches another session's state.
                                    if (BackendApi.session(context) != token) break
                                    // Ends the pending startup state; the failure branches below
                                    // also call it, so startup does not depend on a successful
                                    // fetch.
                                    finishStartup()
                                    profile.optJSONObject("sms_generation")?.let { policy ->
                                        smsBlocked.value =
                                                SmsGenerationAudit.updateRestrictions(context, token, policy)
                                    }
                                    if (UserSessionStore.refreshBackendProfile(context, profile)) {
                                        profileVersion.intValue++
                                    }
                                    profile.optJSONObject("feedback_status")?.let { status ->
                                        feedbackInbox?.applyStartupStatus(status)
                                    }
                                } catch (e: CancellationException) {
                                    // Rethrown so that the generic Exception handler does not
                                    // catch cancellation and the loop stops.
                                    throw e
                                } catch (e: BackendException) {
                                    // Other statuses, or a token that was already replaced, only
                                    // finish startup; the loop retries after the next 20-minute
                                    // wait.
                                    if (e.status in listOf(401, 403) && BackendApi.session(context) == token) {
                                        UserSessionStore.logout(context)
                                        sessionVersion.intValue++
                                        break
                                    }
                                    finishStartup()
                                } catch (e: Exception) {
                                    finishStartup()
                                }
                            }
                        }
}
