/*
 * Checks withDeviceTrial against the stub's trial count for each account, using a
 * NavHostController built without any composition. backUp runs the gate once for SMS_BACKUP and
 * reports whether the block ran; it can call markUsed and throw a given failure. Signed-out users
 * are stopped with a toast. A signed-in account gets Usage.TRIAL_LIMIT used runs, and after that
 * the gate sends it to the membership centre.
 */
package com.elmeren.generator.ui.components

import android.content.Context
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import service.Usage

/** The trial gate against the service stub's per-account trial count. */
@RunWith(RobolectricTestRunner::class)
class DeviceTrialTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The navigator and graph are set directly, so routes can change without composing anything.
     * Starting at sms_backup makes a redirect show up as a change of route.
     */
    private val nav = NavHostController(context).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = "sms_backup") {
            composable("sms_backup") {}
            composable("membership_center") {}
        }
    }

    @Before
    fun device() = newDevice(context)

    /** Runs the gated feature once; true when it ran. */
    private fun backUp(use: Boolean = true, failure: Exception? = null): Boolean {
        var ran = false
        // Any exception that escapes the gate must be the very failure the block threw. A
        // different exception, or one thrown when no failure was given, fails the test.
        runCatching {
            runBlocking {
                withDeviceTrial(context, nav, TrialFeature.SMS_BACKUP) { markUsed ->
                    ran = true
                    if (use) markUsed()
                    failure?.let { throw it }
                }
            }
        }.exceptionOrNull()?.let { assertEquals(failure, it) }
        return ran
    }

    @Test
    fun signedOutUsersAreAskedToSignInFirst() {
        // A signed-out user never reaches the block.
        assertFalse(backUp())
        assertEquals("请先登录后使用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFeatureRunsWhileTheTrialAllowsThenLeadsToTheMembershipCentre() {
        runBlocking { UserSessionStore.signInGuest(context, guestDeviceId(context)!!) }
        // Runs that are left unused or fail give their trial back.
        assertTrue(backUp(use = false))
        assertTrue(backUp(use = false, failure = IllegalStateException("stopped")))
        repeat(Usage.TRIAL_LIMIT) { assertTrue(backUp()) }
        // While trials remain, the route stays on sms_backup.
        assertEquals("sms_backup", nav.currentDestination?.route)
        // The first run after the limit is refused and moves the route to the membership centre.
        assertFalse(backUp())
        assertEquals("membership_center", nav.currentDestination?.route)
        assertEquals("开通会员，可无限制使用所有功能", ShadowToast.getTextOfLatestToast())
    }
}
