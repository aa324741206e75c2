package com.pelberio.mika

import android.content.Context
import androidx.activity.compose.ActivityHost
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.pelberio.mika.about.KEY_RELEASE_API
import com.pelberio.mika.about.UPDATE_PREFS
import com.pelberio.mika.ui.MainActivity
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.release.ReleaseServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command's host (README): launches MainActivity under Robolectric, as Android would,
 * composes its content on the main thread and writes the screen to `target/screens/start.png`.
 * Not a test (its name keeps it out of the suite); `mvn exec:java` runs [main], which ends the JVM
 * with the run's outcome.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    @Test
    fun start() {
        // Robolectric has no AndroidKeyStore; the saved Kelvin session is read through it.
        AndroidKeyStoreStandIn.install()
        // The update check that starts with the app asks the release stand-in, through its setting.
        val releases = ReleaseServer(BuildConfig.VERSION_NAME)
        RuntimeEnvironment.getApplication().getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_RELEASE_API, releases.releaseApi).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scene = ImageComposeScene(1080, 2340, Density(2.75f)) { ActivityHost(activity) }
        // A few frames, so effects that pick the first screen have run before the last one.
        var image = scene.render(0)
        for (frame in 1..10) {
            ShadowLooper.idleMainLooper()
            image = scene.render(frame * 100_000_000L)
        }
        val out = File("target/screens/start.png").apply { parentFile.mkdirs() }
        out.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
        releases.close()
        println("Screen written to ${out.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartRunner::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric's main thread never ends by itself, so the JVM is ended here.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
