/*
 * The host's launcher: what a phone's launcher and system do to start the app, here under
 * Robolectric. It starts the service stand-in, installs the phone's stand-ins, launches
 * MainActivity with the launcher's intent, prints the texts on the screen and saves a picture of it
 * to target/start.png (Robolectric's native graphics). With a route argument it accepts the startup
 * consent, signs in as a guest and reopens the app on that route, the way a navigation deep link
 * (a notification's, say) opens a destination. Run: mvn -q test-compile exec:exec [-Dstart.route=…]
 */
package start

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.MainActivity
import com.elmeren.generator.data.UserSessionStore
import java.io.File
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

fun main(args: Array<String>) {
    System.setProperty("start.route", args.firstOrNull().orEmpty())
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class Launcher {
    // The screens' coroutines resume on the main thread, as on a phone.
    @get:Rule
    val app = createEmptyComposeRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun intent(action: String) = Intent(action).setClassName(context, MainActivity::class.java.name)

    @Test
    fun launch() {
        // The service and the phone are there before the app starts; the phone has its own ANDROID_ID.
        service.StubService.ensureRunning()
        phone.PhoneStores.install()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        val route = System.getProperty("start.route").orEmpty()
        var scenario = ActivityScenario.launch<MainActivity>(intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        if (route.isNotEmpty()) {
            tap("同意并继续")
            // The login screen asks before it creates the guest account.
            app.waitUntil(30_000) { app.onAllNodes(hasText("Android ID", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            tap("同意并继续")
            app.waitUntil(30_000) { UserSessionStore.isLoggedIn(context) }
            scenario.close()
            // Runs the Compose state writes of the closed activity's teardown, which Robolectric would drop.
            shadowOf(Looper.getMainLooper()).idle()
            // Reopened on the navigation's own deep link: the graph (id 0, it has no route) and the route's destination.
            scenario = ActivityScenario.launch(intent(Intent.ACTION_VIEW)
                .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, "android-app://androidx.navigation/$route".hashCode())))
        }
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        app.waitUntil(30_000) { app.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
        // What the screen loads from the service and the phone's stores lands before it is shown.
        Thread.sleep(1_000)
        app.waitForIdle()
        app.onAllNodes(texts).fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
        scenario.onActivity { activity ->
            val screen = activity.window.decorView
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("saved target/start.png")
    }

    /** Taps the button with this label once the app shows it. */
    private fun tap(label: String) {
        val button = hasText(label) and hasClickAction()
        app.waitUntil(30_000) { app.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(button).onLast().performClick()
    }
}
