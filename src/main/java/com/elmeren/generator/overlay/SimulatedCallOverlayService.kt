/*
 * Runs one simulation at a time: a foreground service that shows each planned call at its time as
 * the view from createSimulatedCallView, in the style chosen in settings, over other apps. An
 * incoming call rings and vibrates as the simulation asks; a connected call plays the chosen voice.
 * Hanging up removes the screen and schedules the next call; after the last one the service stops.
 * A Huawei screen without a saved wallpaper shows in SimulatedCallWallpaperActivity instead, whose
 * window has the device wallpaper behind it.
 */
package com.elmeren.generator.overlay

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elmeren.generator.R
import com.elmeren.generator.data.CallAudioCatalog
import com.elmeren.generator.data.CallUiStyle
import com.elmeren.generator.data.SettingsStore
import java.util.UUID

class SimulatedCallOverlayService : Service() {
    private class Simulation(val id: String, val calls: List<SimulatedCall>, val ring: Boolean, val vibrate: Boolean)

    private val handler = Handler(Looper.getMainLooper())
    private var simulation: Simulation? = null
    private var index = 0
    private var call: SimulatedCall? = null
    private var stage = SimulatedCallStage.INCOMING
    private var style = CallUiStyle.AUTO
    /** The overlay window's root, or the wallpaper activity's content once it has attached. */
    private var container: FrameLayout? = null
    private var wallpaperActivity: Activity? = null
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var player: MediaPlayer? = null
    private val showNext = Runnable { show() }
    private val answerDialing = Runnable {
        call?.let { if (it.answered) connect() else setStage(SimulatedCallStage.UNANSWERED) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        val pending = active
        if (pending == null || pending.id != intent?.getStringExtra(EXTRA_SIMULATION)) {
            if (simulation == null) stopSelf()
            return START_NOT_STICKY
        }
        running = this
        simulation = pending
        index = 0
        scheduleNext(System.currentTimeMillis())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        closeScreen()
        if (running === this) running = null
        if (active === simulation) active = null
        super.onDestroy()
    }

    private fun notification() = run {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "模拟通话", NotificationManager.IMPORTANCE_LOW)
            )
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_simulated_phone)
            .setContentTitle("模拟通话")
            .setContentText("模拟通话将在设定时间显示")
            .setOngoing(true)
            .build()
    }

    /**
     * The first call comes at its own time; each later one waits its delay after the previous call
     * ended, so two screens never overlap.
     */
    private fun scheduleNext(endedAt: Long) {
        val next = simulation?.calls?.getOrNull(index) ?: return finishSimulation()
        val due = next.delayAfterPreviousMillis?.let { endedAt + it } ?: next.timeMillis
        handler.postDelayed(showNext, (due - System.currentTimeMillis()).coerceAtLeast(0L))
    }

    private fun show() {
        val next = simulation?.calls?.getOrNull(index) ?: return finishSimulation()
        call = next
        style = SettingsStore.getCallUiStyle(this).resolved()
        stage = if (next.incoming) SimulatedCallStage.INCOMING else SimulatedCallStage.DIALING
        if (next.incoming) startAlert() else handler.postDelayed(answerDialing, DIALING_MILLIS)
        // A Huawei screen without a saved wallpaper goes into the wallpaper activity, which
        // attaches itself once it has focus; the overlay window serves every other case.
        wallpaperRequest = "${simulation?.id}:$index".takeIf {
            style == CallUiStyle.HUAWEI && !SimulatedCallWallpaper.hasSelection(this)
        }
        val requested = wallpaperRequest?.let { presentation ->
            runCatching {
                startActivity(Intent(this, SimulatedCallWallpaperActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(SimulatedCallWallpaperActivity.EXTRA_PRESENTATION, presentation))
            }.isSuccess
        } ?: false
        if (!requested) {
            wallpaperRequest = null
            addOverlay()
            render()
        }
    }

    private fun render() {
        val host = container ?: return
        val current = call ?: return
        val insets = if (wallpaperActivity != null) {
            ViewCompat.getRootWindowInsets(host)?.getInsets(WindowInsetsCompat.Type.systemBars())
        } else {
            null
        }
        host.removeAllViews()
        host.addView(createSimulatedCallView(
            this, style, current, stage,
            onAccept = { connect() },
            onEnd = { hangUp() },
            onMuteChanged = { muted -> (if (muted) 0f else 1f).let { player?.setVolume(it, it) } },
            topInset = insets?.top ?: 0,
            bottomInset = insets?.bottom ?: 0,
            useWindowWallpaper = wallpaperActivity != null
        ))
    }

    private fun setStage(next: SimulatedCallStage) {
        stage = next
        render()
    }

    private fun connect() {
        stopAlert()
        setStage(SimulatedCallStage.CONNECTED)
        val entry = CallAudioCatalog.resolveById(this, SettingsStore.getSelectedCallAudioRef(this))
        player = runCatching {
            if (entry.rawResId != null) {
                MediaPlayer.create(this, entry.rawResId)
            } else {
                MediaPlayer().apply { setDataSource(entry.filePath); prepare() }
            }
        }.getOrNull()?.apply { start() }
    }

    private fun startAlert() {
        val current = simulation ?: return
        if (current.ring) {
            ringtone = runCatching {
                RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI)?.apply {
                    if (Build.VERSION.SDK_INT >= 28) isLooping = true
                    play()
                }
            }.getOrNull()
        }
        if (current.vibrate) {
            vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)?.apply {
                val pattern = longArrayOf(0L, 1000L, 1000L)
                if (Build.VERSION.SDK_INT >= 26) vibrate(VibrationEffect.createWaveform(pattern, 0))
                else @Suppress("DEPRECATION") vibrate(pattern, 0)
            }
        }
    }

    private fun stopAlert() {
        runCatching { ringtone?.stop() }
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun closeScreen() {
        handler.removeCallbacks(answerDialing)
        stopAlert()
        runCatching { player?.apply { stop(); release() } }
        player = null
        wallpaperRequest = null
        val activity = wallpaperActivity
        if (activity != null) {
            wallpaperActivity = null
            container?.removeAllViews()
            activity.finishAndRemoveTask()
        } else {
            container?.let { runCatching { windowManager().removeView(it) } }
        }
        container = null
        call = null
    }

    private fun hangUp() {
        if (call == null) return
        closeScreen()
        index++
        scheduleNext(System.currentTimeMillis())
    }

    private fun finishSimulation() {
        handler.removeCallbacksAndMessages(null)
        closeScreen()
        if (active === simulation) active = null
        simulation = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun windowManager() = getSystemService(WINDOW_SERVICE) as WindowManager

    /** Shows the current call in the wallpaper activity's content. */
    private fun attach(activity: Activity, host: FrameLayout) {
        wallpaperActivity = activity
        container = host
        render()
    }

    /** The wallpaper activity stopped while its call goes on: the call returns to an overlay. */
    private fun detach(activity: Activity) {
        wallpaperActivity = null
        wallpaperRequest = null
        container?.removeAllViews()
        activity.finishAndRemoveTask()
        addOverlay()
        render()
    }

    private fun addOverlay() {
        val root = FrameLayout(this)
        val type = if (Build.VERSION.SDK_INT >= 26) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        }
        // Not focusable: the screen takes touches but leaves keys and focus to the app below.
        windowManager().addView(root, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        ))
        container = root
    }

    companion object {
        private const val EXTRA_SIMULATION = "simulation_id"
        private const val CHANNEL_ID = "simulated_call"
        private const val NOTIFICATION_ID = 7301
        private const val DIALING_MILLIS = 5_000L
        private var active: Simulation? = null
        private var running: SimulatedCallOverlayService? = null
        private var wallpaperRequest: String? = null

        fun hasActiveSimulation(): Boolean = active != null

        /**
         * Starts a simulation of the given calls and returns its id, or null when one is already
         * active, there is nothing to show or the service cannot start.
         */
        internal fun start(context: Context, calls: List<SimulatedCall>, ring: Boolean, vibrate: Boolean): String? {
            if (active != null || calls.isEmpty()) return null
            val simulation = Simulation(UUID.randomUUID().toString(), calls, ring, vibrate)
            active = simulation
            return runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SimulatedCallOverlayService::class.java).putExtra(EXTRA_SIMULATION, simulation.id)
                )
                simulation.id
            }.onFailure { active = null }.getOrNull()
        }

        fun hasWallpaperRequest(presentation: String?): Boolean =
            presentation != null && presentation == wallpaperRequest

        /** Returns false when the request is stale, so the activity closes itself. */
        fun attachWallpaperWindow(activity: Activity, presentation: String?, host: FrameLayout): Boolean {
            val service = running ?: return false
            if (!hasWallpaperRequest(presentation)) return false
            service.attach(activity, host)
            return true
        }

        /**
         * Back on the call screen hangs the call up; a stop of the activity (hangUp false) hands
         * the call back to an overlay window. An activity that never attached just closes.
         */
        fun dismissWallpaperWindow(activity: Activity, hangUp: Boolean = true) {
            val service = running
            if (service == null || service.wallpaperActivity !== activity) {
                if (hangUp) activity.finishAndRemoveTask()
                return
            }
            if (hangUp) service.hangUp() else service.detach(activity)
        }
    }
}
