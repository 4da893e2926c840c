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
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elmeren.generator.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
class Launcher {
    @Test
    fun launch() {
        service.StubService.ensureRunning()
        phone.PhoneStores.install()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle()
        val route = System.getProperty("start.route").orEmpty()
        if (route.isNotEmpty()) {
            // The graph built after sign-in opens the route named by the intent, as a deep link.
            activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("android-app://androidx.navigation/$route"))
            click("同意并继续")
            click("游客登录")
            click("同意并继续")
        }
        nodes().mapNotNull { text(it) }.forEach(::println)
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/start.png")
    }

    /** Lets the app's frames, timers and service replies run until the screen is still. */
    private fun settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(25)
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every window's texts and buttons, dialogs included. */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().let { windows ->
        windows.viewRootNames.flatMap { composeRoots(windows.getRootView(it)) }
    }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun text(node: SemanticsNode): String? = node.config.getOrNull(SemanticsProperties.Text)
        ?.joinToString(" ")?.takeIf { it.isNotBlank() }

    private fun click(label: String) {
        val node = nodes().lastOrNull { text(it) == label && SemanticsActions.OnClick in it.config }
            ?: error("no \"$label\" to tap on the screen")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }
}
