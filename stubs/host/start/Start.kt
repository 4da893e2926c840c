/*
 * The host's launcher: what a phone's launcher and system do to start the app, here under
 * Robolectric. It starts the service stand-in, installs the phone's stand-ins, launches
 * MainActivity with the launcher's intent, prints the texts on the screen and saves a picture of it
 * to target/start.png (Robolectric's native graphics). With a route argument it accepts the startup
 * consent, signs in as a guest and opens that route. Run: mvn -q test-compile exec:exec [-Dstart.route=…]
 */
package start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.elmeren.generator.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.rules.RuleChain
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

fun main(args: Array<String>) {
    System.setProperty("start.route", args.firstOrNull().orEmpty())
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
    private val app = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launch)) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    // The phone and the service are there before the app starts.
    @get:Rule
    val host: RuleChain = RuleChain.outerRule { base, _ ->
        service.StubService.ensureRunning()
        phone.PhoneStores.install()
        base
    }.around(app)

    @Test
    fun launch() {
        val route = System.getProperty("start.route").orEmpty()
        try {
            if (route.isNotEmpty()) {
                // The graph built after sign-in opens the route named by the intent, as a deep link.
                app.activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("android-app://androidx.navigation/$route"))
                tap("同意并继续")
                tap("游客登录")
                tap("同意并继续")
            }
            app.waitForIdle()
        } finally {
            app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
            val screen = app.activity.window.decorView
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/start.png")
        }
    }

    /** Taps the button with this label once the app shows it. */
    private fun tap(label: String) {
        val button = hasText(label) and hasClickAction()
        app.waitUntil(30_000) { app.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(button).onLast().performClick()
    }
}
