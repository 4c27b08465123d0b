/*
 * Launches the app against a separate Java process that serves stubs/data.json. Rule order makes
 * sure the process and the alvotro.adminUrl property exist before MainActivity starts. The stub
 * rule picks two free ports, starts the process, waits for the admin port and sets the property;
 * afterwards it destroys the process and clears the property. The single test waits for START,
 * copies the window's pixels and writes them out as a PNG.
 */
package com.alvotro.tablet

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts the app for a person: the stand-in servers of stubs/ on 127.0.0.1, then MainActivity under
 * Robolectric with the admin URL setting pointed at them; once HOME shows the running class it
 * saves the screen as target/app-screen.png. Run by name (see README); not part of the test suite.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppLauncher {
    private val stubs = object : ExternalResource() {
        lateinit var process: Process

        override fun before() {
            // Binding port 0 lets the system pick a free port, and the socket closes at once so
            // the child process can bind it.
            val (adminPort, gymPort) = List(2) { ServerSocket(0).use { it.localPort } }
            // A jar URL such as jar:file:/x/gson.jar!/com/google/gson/Gson.class has the path
            // file:/x/gson.jar!/..., which trims down to /x/gson.jar for the child's classpath.
            val gson = Gson::class.java.getResource("Gson.class")!!.path.substringAfter("file:").substringBefore("!")
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Java runs the single source file directly, with the admin port, gym port and data
            // file as arguments; inheritIO sends the process's output into the test log.
            process = ProcessBuilder(java, "-cp", gson, "stubs/StubServers.java", "$adminPort", "$gymPort", "stubs/data.json")
                .inheritIO().start()
            // Each failed connect sleeps 500 ms, so the wait is bounded at about 30 s. The code
            // then continues whether or not the port opened.
            repeat(60) { if (runCatching { Socket("127.0.0.1", adminPort).close() }.isSuccess) return@repeat else Thread.sleep(500) }
            System.setProperty("alvotro.adminUrl", "http://127.0.0.1:$adminPort/server/")
        }

        override fun after() {
            process.destroy()
            System.clearProperty("alvotro.adminUrl")
        }
    }

    @get:Rule(order = 0) val servers = stubs
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Allows up to 30 s for the first server requests to finish and for HOME to render.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("START").fetchSemanticsNodes().isNotEmpty() }
        val window = compose.activity.window
        // At mdpi one dp is one pixel, so the bitmap is about 1280 by 800 pixels.
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, Rect(0, 0, bitmap.width, bitmap.height), bitmap, {}, Handler(Looper.getMainLooper()))
        // Idling the main looper runs the posted copy, so the bitmap is filled before it is saved.
        shadowOf(Looper.getMainLooper()).idle()
        File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
