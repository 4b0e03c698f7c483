package com.beldevia.kidclass

import android.graphics.Bitmap
import android.graphics.Canvas
import com.beldevia.kidclass.device.AndroidKeyStoreStandIn
import com.beldevia.kidclass.server.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (see README): the stand-in server, then the app from BeldeviaApplication and its
 * launcher activity under Robolectric, idled until the screen settles; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class StartProgram {
    @Test
    fun start() {
        StandInServer.start()
        AndroidKeyStoreStandIn.install()
        val app = AppDriver().idle(3_000)
        println("Screen texts: " + app.texts().joinToString(" | "))
        println("Controls: " + app.controls().joinToString(" | "))
        val screen = app.activity.window.decorView
        runCatching {
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture: ${file.absolutePath}")
        }.onFailure { println("No screen picture here: $it") }
    }
}
