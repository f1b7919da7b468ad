/*
 * Renders WearMainActivity once and saves its picture. Native graphics make the decor view draw
 * real pixels. waitForIdle lets Compose lay out first, since the bitmap takes the view's size, 454
 * px square at xhdpi.
 */
package com.eltatec.wear

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (not part of the tests): launches WearMainActivity under Robolectric on a round
 * watch screen and writes its picture to target/screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class StartApp {
    @get:Rule val app = createAndroidComposeRule<WearMainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        // The target folder must exist, or opening the file throws; PNG ignores the quality of
        // 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("WearMainActivity's screen: ${file.absolutePath}")
    }
}
