/*
 * Starts the app against the API stub on Robolectric's phone, prints every text on the first
 * screen and saves a picture of it, as a manual check rather than a test with assertions.
 */
package services.aida.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import aidafi.api.AidaApiStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the API stand-in, then MainActivity against it on Robolectric's phone. Prints what the first
 * screen shows and writes a picture of it. Run with -Dtest=AppStart; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppHarness() {
    /**
     * Setting the system property aida.cardsActive to "true" starts the stub with card payments
     * active.
     */
    override val cardsActive = System.getProperty("aida.cardsActive") == "true"

    @Test
    fun start() {
        println("API stand-in at ${server.baseUrl}")
        launch()
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            val texts = ArrayList<String>()
            // Walks the semantics tree depth-first, so the texts print in tree order, a parent
            // before its children.
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
            println("First screen:\n  " + texts.joinToString("\n  "))
        }
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // The picture is sized to the window's decor view, and onActivity runs this on the
            // main thread where the view can be drawn.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            // The target directory must already exist, since the file output stream does not
            // create it.
            File("target/first-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture: target/first-screen.png")
    }
}
