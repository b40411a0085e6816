/*
 * Launches MainActivity under Robolectric with native graphics on a fixed 411x891dp xxhdpi screen,
 * waits for it to settle, draws the window's view tree into a bitmap and walks the Compose
 * semantics tree for its texts. The screenshot and the text list come from the same idle frame.
 */
package com.altarel.tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a host would: MainActivity under Robolectric. Lets the first screen draw,
 * saves it as target/start-screen.png and prints the texts it shows. Run: mvn test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Until the first layout pass the decor view measures 0x0, and Bitmap.createBitmap rejects
        // a zero width or height, so idling must come first.
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Draws the whole decor view hierarchy, not just the Compose content, into the ARGB
        // bitmap.
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
        println("Texts on screen:")
        // The unmerged tree keeps each Text node separate; the merged tree would fold child texts
        // into their clickable parents.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    /**
     * Pre-order walk: a node's own texts come before its children's, so the printed order follows
     * the tree. Nodes without a Text property contribute nothing through orEmpty.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.children.flatMap { texts(it) }
}
