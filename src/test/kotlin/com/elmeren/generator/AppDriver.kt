package com.elmeren.generator

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.StartupConsent
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as its user does: MainActivity started by the launcher, on a phone with the stand-ins installed.
 * A test's rule: the screens' coroutines resume on the main thread, as on a phone, and once the activity has
 * closed the main looper runs the Compose state writes of its teardown, which Robolectric would otherwise drop.
 */
@OptIn(ExperimentalTestApi::class)
class AppDriver : TestRule {
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    val app = ApplicationProvider.getApplicationContext<Application>()
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity::class.java.name)

    init {
        newDevice(app)
        phone.PhoneStores.install()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(launcher)

    /** Gives the startup consent and signs a guest in, as after the first start. */
    fun signIn() {
        StartupConsent.accept(app)
        runBlocking { UserSessionStore.signInGuest(app, guestDeviceId(app)!!) }
    }

    /** Launches the app with the startup consent given and a guest signed in, as after the first start. */
    fun launchSignedIn(): ActivityScenario<MainActivity> {
        signIn()
        return launch()
    }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the button with this label once the app shows it (the last one, as dialogs draw over the screen). */
    fun tap(label: String) {
        waitFor(label)
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    }

    /** Picks the form's custom time a year back from now, where its sheet starts; returns the span it falls in (seconds dropped). */
    fun pickTimeAYearBack(): LongRange {
        // Set, not added, as the sheet does: on 29 February it gives 1 March.
        val yearBack = { Calendar.getInstance().apply { set(Calendar.YEAR, get(Calendar.YEAR) - 1) }.timeInMillis }
        val earliest = yearBack() - 60_000
        tap("自定义") // the time's: on the call form the duration's comes first
        compose.onAllNodes(hasText("−") and hasClickAction()).onFirst().performClick() // the year's
        tap("确定")
        return earliest..yearBack()
    }

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() = try {
            compose.apply(base, description).evaluate()
        } finally {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
