/*
 * Waits up to 20 seconds for either the login screen or a text containing "Actualización", then
 * lets the UI settle. It prints the semantics tree and draws the window's decor view into an ARGB
 * bitmap saved as PNG.
 */
package com.dalbedex.uragases

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start command (README): MainActivity against the stub server; prints the screen's texts and writes target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : UragasesAppTest(registerVersion = false) {
    @Test
    fun start() {
        composeRule.waitUntil(20_000) {
            listOf("Ingresar", "Actualización").any { composeRule.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        // A fixed pause lets content that is still loading after the first text appears render
        // before capture.
        Thread.sleep(3_000)
        composeRule.waitForIdle()
        println(composeRule.onRoot().printToString())
        val view = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, where the view may be touched.
        composeRule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
