/*
 * Launches MainActivity the way Android would, with an optional VIEW link taken from a system
 * property, and lets it run for a fixed settle time. It then walks the semantics tree and prints
 * the texts, field values and descriptions it finds, and draws the window's decor view into a PNG.
 */
package app.evrania.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Starts EvraniaApp and MainActivity under Robolectric
 * (the app's host here), pointed at -Devrania.apiBaseUrl, optionally with -Devrania.link; lets it
 * settle, prints the texts on screen and writes a PNG of it (-Devrania.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A blank or missing link starts the app as a plain launch.
        System.getProperty("evrania.link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val settleUntil = System.currentTimeMillis() + (System.getProperty("evrania.settleMs") ?: "4000").toLong()
            // Alternating waitForIdle with short sleeps lets network and image work finish while
            // Compose keeps settling, instead of stopping at the first idle moment.
            while (System.currentTimeMillis() < settleUntil) {
                rule.waitForIdle()
                Thread.sleep(50)
            }
            println("Screen texts:")
            // The unmerged tree is used so that each node's own text is printed, not texts merged
            // into a parent.
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
            val png = File(System.getProperty("evrania.png") ?: "target/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's current size, so the PNG covers the whole
                // window at the configured screen size.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality argument of 100 has no effect.
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }

    /**
     * Walks depth first, printing texts indented, non-empty field values tagged [field] and
     * content descriptions tagged [icon].
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("  [field] " + it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [icon] $it") }
        node.children.forEach { printTexts(it) }
    }
}
