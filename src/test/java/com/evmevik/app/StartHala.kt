/*
 * Runs the app once as a manual start: it starts StubServer, launches the manifest's launcher
 * activity, runs the main looper 5 s, and then prints the texts of each compose root. It also
 * renders every attached window's root view into a PNG under target. NATIVE graphics mode makes
 * the drawing produce real pixels. The server is stopped in finally, so a failure still frees its
 * port.
 */
package com.evmevik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its user does (README "Start the app"): the stand-in server, then the manifest's
 * launcher activity on Robolectric's phone. Prints each window's texts and saves each window as a
 * picture in target/. Its name is not a test's, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHala {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Depth first: Text and ContentDescription are each a list, flattened and turned into plain
     * strings, then the children's texts follow.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text), node.config.getOrNull(SemanticsProperties.ContentDescription))
            .flatten().map { it.toString() } + node.children.flatMap(::texts)

    @Test
    fun start() {
        StandIn.start()
        try {
            val app = ApplicationProvider.getApplicationContext<HalaApplication>()
            // use closes the scenario when the block ends.
            ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).use {
                rule.waitForIdle()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                // One root per window; the unmerged tree keeps each child's texts as separate
                // nodes.
                rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { i, root ->
                    println("Window $i: " + texts(root).joinToString(" | "))
                }
                // Every window on the screen (the activity's and any dialog's), drawn in software.
                val global = Class.forName("android.view.WindowManagerGlobal")
                // WindowManagerGlobal is a hidden class, read through reflection; its private
                // mViews list holds the root view of every added window.
                val views = global.getDeclaredField("mViews").apply { isAccessible = true }
                    .get(global.getMethod("getInstance").invoke(null)) as List<*>
                views.filterIsInstance<View>().forEachIndexed { i, view ->
                    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(picture))
                    val file = File("target/hala-start-$i.png")
                    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Picture: ${file.absolutePath}")
                }
            }
            // Lets the closing activity's posted work run before the server goes away.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally {
            StandIn.stop()
        }
    }
}
