/*
 * Launches the app by hand rather than asserting anything. It feeds WavMicrophone, lets the
 * listening run in real time, then dumps the semantics text of every root and draws the window
 * into a PNG. Native graphics mode is what makes the drawing give real pixels.
 */
package com.quareto.gigtuner

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, with the microphone granted and fed from -Dwav=FILE (silence
 * without it), listens for -Dseconds (default 4), then prints the screen's text and writes
 * target/gigtuner-screen.png. -Dwide=true starts it on a 900dp-wide screen. Run only when named:
 * mvn test -Dtest=GigTunerLauncher -Dwav=tone.wav
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GigTunerLauncher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        // Without -Dwav the array is empty, so WavMicrophone plays only silence.
        WavMicrophone.install(System.getProperty("wav")?.let { WavMicrophone.readWav(File(it)) } ?: FloatArray(0))
        // String?.toBoolean() is false for null. The qualifiers must be set before launch so the
        // activity is created with the wide configuration.
        if (System.getProperty("wide").toBoolean()) RuntimeEnvironment.setQualifiers("w900dp-h600dp")
        shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds")?.toLong() ?: 4)
            while (System.currentTimeMillis() < end) {
                // The sleep lets audio arrive in real time, and waitForIdle lets Compose recompose
                // between sleeps, so the dump shows the latest reading.
                Thread.sleep(50)
                rule.waitForIdle()
            }
            println("---- screen text ----")
            // Dialogs and popups are separate roots, so each one is walked.
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> printText(root) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/gigtuner-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screen written to target/gigtuner-screen.png ----")
        }
    }

    /** Text scrolled out of sight has empty bounds and is left out. */
    private fun printText(node: SemanticsNode) {
        if (node.boundsInRoot.isEmpty) return
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        // Brackets set field contents apart from plain labels in the printed text.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach(::printText)
    }
}
