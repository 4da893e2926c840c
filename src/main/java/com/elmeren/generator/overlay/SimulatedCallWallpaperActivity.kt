/*
 * Hosts the simulated call over the real device wallpaper in a transparent, edge-to-edge window.
 * onCreate sets the window to show the wallpaper under transparent system bars and closes at once
 * unless SimulatedCallOverlayService has a request for the presentation extra. The first time the
 * window gains focus, the empty FrameLayout is handed to the service to fill. Both the back
 * gesture and onStop hand dismissal back to the service.
 */
package com.elmeren.generator.overlay

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.view.WindowCompat

class SimulatedCallWallpaperActivity : ComponentActivity() {
    private var content: FrameLayout? = null
    /**
     * Becomes true once attaching succeeds, so later focus gains do not attach again.
     */
    private var attached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Clearing translucent status lets the transparent bar colours below take effect, and
        // FLAG_SHOW_WALLPAPER places the system wallpaper behind the window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
        )
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above no inset types are fitted and content always extends into
                // the cutout area. API 28 and 29 use short-edges mode instead.
                attributes.setFitInsetsTypes(0)
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                @Suppress("DEPRECATION")
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = attributes
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        val presentation = intent.getStringExtra(EXTRA_PRESENTATION)
        // With no matching request there is nothing to show, so the task is removed instead of
        // staying open as an empty window.
        if (!SimulatedCallOverlayService.hasWallpaperRequest(presentation)) {
            finishAndRemoveTask()
            return
        }
        content = FrameLayout(this)
        setContentView(content)
        onBackPressedDispatcher.addCallback(this) {
            SimulatedCallOverlayService.dismissWallpaperWindow(this@SimulatedCallWallpaperActivity)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val host = content ?: return
        // Runs only on a focus gain after content exists and before a successful attach. If the
        // service refuses the host, the task is removed.
        if (!hasFocus || attached) return
        attached = SimulatedCallOverlayService.attachWallpaperWindow(
            this,
            intent.getStringExtra(EXTRA_PRESENTATION),
            host
        )
        if (!attached) finishAndRemoveTask()
    }

    override fun onStop() {
        // A configuration change recreates the activity, so dismissal is skipped in that case and
        // happens only on a real stop.
        if (!isChangingConfigurations) {
            SimulatedCallOverlayService.dismissWallpaperWindow(this, false)
        }
        super.onStop()
    }

    companion object {
        const val EXTRA_PRESENTATION = "call_wallpaper_presentation"
    }
}
