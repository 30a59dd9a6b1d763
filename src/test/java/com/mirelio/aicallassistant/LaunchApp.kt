/*
 * Runs the real app once against an outside backend named by a system property, and leaves a text
 * dump and a PNG of the screen. start waits up to 15 s for the first health check to answer and
 * for loading to end. It then walks the unmerged semantics tree depth first, printing each node's
 * texts before its children's, and finally draws the activity's decor view into a bitmap of the
 * view's own size. use closes the scenario even if a wait or the screenshot throws.
 */
package com.mirelio.aicallassistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirelio.aicallassistant.ui.AssistantViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric is its host: points server_url at -Dserver.url, launches
 * MainActivity, waits for the first refresh, prints the screen's texts and writes
 * target/app-screen.png. Run: mvn -q test -Dtest=LaunchApp -Dserver.url=http://127.0.0.1:8000/
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        launchApp(System.getProperty("server.url") ?: error("give -Dserver.url=http://127.0.0.1:PORT/")).use { scenario ->
            lateinit var viewModel: AssistantViewModel
            scenario.onActivity { viewModel = ViewModelProvider(it)[AssistantViewModel::class.java] }
            // serverOnline stays null until the health check answers, so both conditions are
            // needed: a check that has answered and a load that has finished.
            rule.waitUntil(15_000) { rule.waitForIdle(); viewModel.uiState.value.let { it.serverOnline != null && !it.isLoading } }
            rule.waitForIdle()
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, so the file lands in target only
                // when the test runs from the project root, and a missing target directory makes
                // this throw.
                File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
