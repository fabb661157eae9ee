package com.selvato.aichat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DbBridgeStub

/**
 * The start (see README), not a test: Robolectric is the app's host here. It starts the stand-ins
 * of stubs/, points the app at them, launches MainActivity, prints the texts on the screen and
 * writes a phone-sized screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val bridge = standIns()
        println("Licence server (stand-in): ${System.getProperty("aichat.license.url")}")
        println("OpenAI (stand-in):         ${System.getProperty("aichat.openai.url")}")
        println("Database bridge (stand-in): $bridge  token ${DbBridgeStub.TOKEN}")

        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        println("\n--- ${screen.context.getString(R.string.app_name)}: what the screen shows ---")
        screen.texts().filter { it.isNotBlank() }.forEach { println(it) }

        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        val png = File("target/home.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nScreenshot: ${png.absolutePath}")
    }
}
