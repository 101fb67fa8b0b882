/*
 * Waits for the feed's first listing, then draws the window's decor view into an ARGB bitmap with
 * native graphics. It saves the bitmap as a PNG under target and prints the file's path.
 */
package ru.zalvafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity against the stand-in site, and a picture of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val rules = appRules(SiteRule())
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    @Test
    fun start() {
        compose.awaitText("Велосипед горный")
        // The fixed 1.5 s sleep followed by waitForIdle lets pending work finish before the window
        // is drawn.
        Thread.sleep(1500)
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Экран приложения: $file")
    }
}
