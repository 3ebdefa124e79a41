package com.example

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.host.LocalBackendServer
import com.example.host.NominatimStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * Not a behaviour test: the start command (scripts/run-app.sh). Starts the local backend and
 * address-search stand-ins, launches the app's launcher activity under Robolectric, prints the
 * Compose semantics tree of the splash and of the screen after it, and writes
 * target/run/screen.png when native graphics are on (-Drobolectric.graphicsMode=NATIVE).
 * Its name does not end in Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        LocalBackendServer.start()
        NominatimStandIn.start()
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in AndroidManifest.xml")
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            compose.waitForIdle()
            printTree("${launch.component?.className}: first frame")
            compose.mainClock.advanceTimeBy(5_000)
            compose.waitForIdle()
            printTree("after the splash")
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
                println("== no screenshot: graphics mode is not NATIVE ==")
                return
            }
            val png = File(System.getProperty("run.png", "target/run/screen.png")).absoluteFile
            scenario.onActivity { activity ->
                val bitmap = activity.window.decorView.drawToBitmap()
                png.parentFile.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== screenshot: $png ==")
        }
    }

    private fun printTree(title: String) {
        println("== $title: semantics tree ==")
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
