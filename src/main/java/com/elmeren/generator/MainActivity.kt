/*
 * Hosts the app's Compose UI and shows it only after a startup consent has been stored. Until
 * StartupConsent reports acceptance, the user sees a consent screen that can open two legal text
 * assets. Once the acceptance has been saved, MainApp renders instead. A companion reference
 * records the resumed instance, so other code can ask whether the activity is in the foreground.
 */
package com.elmeren.generator

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.elmeren.generator.data.StartupConsent
import com.elmeren.generator.ui.MainApp
import com.elmeren.generator.ui.components.AppBackground
import com.elmeren.generator.ui.screens.LegalDocumentScreen
import com.elmeren.generator.ui.screens.StartupConsentScreen
import com.elmeren.generator.ui.theme.CallRecordGeneratorTheme
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    companion object {
        private var foregroundActivity: MainActivity? = null
        internal fun isInForeground(): Boolean = foregroundActivity != null
    }

    override fun onResume() {
        super.onResume()
        foregroundActivity = this
    }

    override fun onPause() {
        // Cleared only if this instance still holds the slot, so an older instance pausing after a
        // newer one resumed leaves the foreground flag set.
        if (foregroundActivity === this) foregroundActivity = null
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_CallRecordGenerator)
        super.onCreate(savedInstanceState)
        // True only on a fresh launch through the MAIN action; recreation with saved state or any
        // other intent skips the branding.
        val showLaunchBranding = savedInstanceState == null &&
                intent.action == Intent.ACTION_MAIN
        enableEdgeToEdge()
        setContent {
            CallRecordGeneratorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Transparent,
                ) {
                    AppBackground { ConsentBeforeStartup(showLaunchBranding) }
                }
            }
        }
    }

    @Composable
    fun ConsentBeforeStartup(showLaunchBranding: Boolean) {
        // Read once per composition with remember, not saved, so after recreation it is read again
        // from StartupConsent.
        var accepted by remember { mutableStateOf(StartupConsent.isAccepted(this)) }
        if (accepted) {
            MainApp(showLaunchBranding)
            return
        }
        val scope = rememberCoroutineScope()
        // Asset file name of the open legal document, kept across recreation; null means the
        // consent screen is shown.
        var document by rememberSaveable { mutableStateOf<String?>(null) }
        var saving by remember { mutableStateOf(false) }
        var saveError by remember { mutableStateOf(false) }
        // Back closes an open document; otherwise it leaves, unless consent is being saved.
        BackHandler {
            if (document != null) {
                document = null
            } else if (!saving) {
                finishAndRemoveTask()
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            color = Color.Transparent,
        ) {
            document?.let {
                LegalDocumentScreen(
                    title = if (it == "privacy_policy.txt") "隐私协议" else "用户许可",
                    assetFileName = it,
                    onBack = { document = null },
                )
            } ?: StartupConsentScreen(
                saving = saving,
                saveError = saveError,
                onUserAgreement = { document = "user_agreement.txt" },
                onPrivacyPolicy = { document = "privacy_policy.txt" },
                onAcknowledge = {
                    if (!saving) {
                        // Setting saving first makes repeated taps no-ops while a write runs, and
                        // also stops Back from closing the app.
                        saving = true
                        saveError = false
                        scope.launch {
                            try {
                                // The write runs off the main thread; accepted flips only if it
                                // returns without throwing, which swaps in MainApp.
                                withContext(Dispatchers.IO) { StartupConsent.accept(this@MainActivity) }
                                accepted = true
                            } catch (e: IOException) {
                                // Only IOException is caught here; accepted stays false, so the
                                // user can retry.
                                saveError = true
                            } finally {
                                // Runs on success and failure alike, so the acknowledge action is
                                // re-enabled after a failed save.
                                saving = false
                            }
                        }
                    }
                },
                onCancel = { finishAndRemoveTask() },
            )
        }
    }
}
