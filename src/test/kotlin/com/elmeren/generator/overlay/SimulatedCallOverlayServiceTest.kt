/*
 * Schedules simulated calls the way the call tab does, builds the SimulatedCallOverlayService that
 * the launch started, and moves the main looper's clock forward. This checks when the call window
 * appears, which style it shows, and how taps on its labelled buttons end the call. It also checks
 * that only one simulation runs at a time and that the service stops itself at the end. Windows
 * are read from the shadow window manager, and buttons are found by content description. The
 * Huawei style without a saved wallpaper shows in SimulatedCallWallpaperActivity instead of an
 * overlay.
 */
package com.elmeren.generator.overlay

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.runtime.mutableIntStateOf
import com.elmeren.generator.R
import com.elmeren.generator.data.CallUiStyle
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.ui.screens.launchSimulatedCalls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SimulatedCallOverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The views currently added to the app's WindowManager; the list is empty while no call is
     * shown.
     */
    private val windows: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * The call is due inSeconds seconds after now, always with the same number and name.
     */
    private fun call(inSeconds: Long, incoming: Boolean = true) =
        SimulatedCall(System.currentTimeMillis() + inSeconds * 1000, "13800000000", "张三", incoming = incoming)

    /** Launches as the call tab does (ring and vibrate off) and starts the service it asked for. */
    private fun launch(vararg calls: SimulatedCall): SimulatedCallOverlayService {
        assertNotNull(launchSimulatedCalls(app, mutableIntStateOf(1), mutableIntStateOf(1), calls.toList()))
        // nextStartedService takes the intent that the launch sent. The service is then created
        // and given start id 1, as the system would.
        return Robolectric.buildService(SimulatedCallOverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    /**
     * idleFor moves the main looper's clock forward and runs every task that falls due within that
     * time.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The call surface is the window's first child, and its first child is the background image
     * checked below.
     */
    private fun surface(window: View) = (window as ViewGroup).getChildAt(0) as SimulatedCallSurface

    private fun labelled(view: View, label: String) = ArrayList<View>().also {
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches content descriptions, so buttons are found
        // by their accessibility label, not by their visible text.
        view.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    /**
     * single() fails unless exactly one view has the label.
     */
    private fun tap(view: View, label: String) = labelled(view, label).single().performClick()

    // Compose state is written outside any composition. Compose applies those writes on the main
    // looper: let it, or the dispatch is lost with the looper and later Compose tests never idle.
    @After
    fun applyStateWrites() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun futureCallShowsOverOtherAppsAtItsTimeInTheChosenStyleOneSimulationAtATimeAndEndsOnHangUp() {
        SettingsStore.setCallUiStyle(app, CallUiStyle.OPPO)
        val service = launch(call(60))
        assertTrue(SimulatedCallOverlayService.hasActiveSimulation())
        // A second launch while a simulation is active is refused with null.
        assertNull(launchSimulatedCalls(app, mutableIntStateOf(1), mutableIntStateOf(1), listOf(call(90))))

        // At 55 s the 60-second call is not shown yet; 6 s later, at 61 s, it is.
        advance(55)
        assertTrue(windows.isEmpty())
        advance(6)
        val window = windows.single()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (window.layoutParams as WindowManager.LayoutParams).type)
        val background = surface(window).getChildAt(0) as ImageView
        assertEquals(R.drawable.simulated_call_bg_oppo, shadowOf(background.drawable).createdFromResId)

        tap(window, "拒接")
        assertTrue(windows.isEmpty())
        assertFalse(SimulatedCallOverlayService.hasActiveSimulation())
        // Rejecting the only call ends the simulation, and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun laterCallWaitsItsPlannedGapAfterTheAnsweredOneIsHungUp() {
        SettingsStore.setCallUiStyle(app, CallUiStyle.XIAOMI)
        // The calls are passed out of order. The 10 s call rings first, and the 70 s call follows
        // its planned gap of 70 − 10 = 60 s, counted from the hang-up: nothing at 59 s, ringing by
        // 61 s.
        launch(call(70), call(10))
        advance(11)
        tap(windows.single(), "接听")
        // After answering, the surface shows exactly one hang-up button.
        assertEquals(1, labelled(windows.single(), "挂断").size)
        advance(100)
        tap(windows.single(), "挂断")
        advance(59)
        assertTrue(windows.isEmpty())
        advance(2)
        tap(windows.single(), "拒接")
        assertFalse(SimulatedCallOverlayService.hasActiveSimulation())
    }

    @Test
    fun outgoingCallDialsThenShowsUnansweredWhenNobodyAnswers() {
        SettingsStore.setCallUiStyle(app, CallUiStyle.VIVO)
        // An outgoing call with answered = false: after 1 s it is dialling with a cancel button,
        // and 5 s later it shows as unanswered with an end button.
        launch(call(0, incoming = false).copy(answered = false))
        advance(1)
        assertEquals(1, labelled(windows.single(), "取消").size)
        advance(5)
        tap(windows.single(), "结束")
        assertTrue(windows.isEmpty())
        assertFalse(SimulatedCallOverlayService.hasActiveSimulation())
    }

    @Test
    fun huaweiCallWithoutSavedWallpaperShowsInTheWallpaperWindowAndBackHangsUp() {
        SettingsStore.setCallUiStyle(app, CallUiStyle.HUAWEI)
        launch(call(0))
        advance(1)
        // With no saved wallpaper, the Huawei style starts the wallpaper activity. The test builds
        // that activity from the intent the service sent.
        val request: Intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(SimulatedCallWallpaperActivity::class.java, request).setup()
            .windowFocusChanged(true).get()
        // The call shows in the activity only; no overlay window is added.
        assertTrue(windows.none { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY })
        assertEquals(1, labelled(activity.window.decorView, "接听").size)

        // Back hangs up: the activity finishes and the simulation ends.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(SimulatedCallOverlayService.hasActiveSimulation())
    }
}
