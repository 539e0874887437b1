/*
 * Starts the app: the stub server in-process, then MainActivity built through
 * Robolectric with the app's own Application from the manifest (ZenronorApplication), as an
 * Android device would start it. It lets the screen settle, prints the texts of the Compose
 * semantics tree of the first screen, and on x86_64 (where Robolectric's native graphics exist)
 * also saves a PNG of it as target/app-launch.png. The sign-in screen's default server,
 * https://server.example, is the stub: the test JVM's hosts file points it at the stub's address
 * (settings: stub.fixedAddress, stub.port; stub.users=login:password,... makes friends).
 * Run: mvn -B test -Dtest=AppLaunch (not a test: Surefire's default names leave it out).
 */
package stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.zenronor.android.MainActivity

private val nativeGraphics = System.getProperty("os.arch") in listOf("amd64", "x86_64")

@RunWith(AppLaunch.Host::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppLaunch {
    /** Robolectric as the app's host; NATIVE graphics only on x86_64 (no native runtime for Linux arm64), for the PNG. */
    class Host(test: Class<*>) : RobolectricTestRunner(test.also {
        System.setProperty("robolectric.graphicsMode", if (nativeGraphics) "NATIVE" else "LEGACY")
    })

    @Test
    fun launch() {
        val stub = StubServer.start(System.getProperty("stub.port", "0").toInt())
        val users = System.getProperty("stub.users", "").split(',').map { it.split(':', limit = 2) }.filter { it.size == 2 }
            .map { (login, password) -> stub.createUser(login, password) }
        users.forEachIndexed { i, a -> users.drop(i + 1).forEach { b -> stub.befriend(a, b) } }
        println("[launch] stub: https://server.example -> ${stub.fixedAddress}:443, also ${stub.url}; users: ${users.map { it.username }}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The app's timers run on the paused main looper: advance its clock while the network answers.
        repeat(40) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(50) }
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500))
        val root = activity.window.decorView
        println("[launch] first screen (Compose semantics texts):")
        composeRoots(root).forEach { print(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
        if (nativeGraphics) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/app-launch.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[launch] screenshot: $out (${bitmap.width}x${bitmap.height})")
        }
        println("[launch] requests the stub served: ${stub.requestLog}")
        stub.close()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val c = node.config
        val texts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[поле] $it" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).filter { it.isNotBlank() }
        if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" "))
        node.children.forEach { print(it, if (texts.isEmpty()) depth else depth + 1) }
    }
}
