package com.pelberio.mika.tmpphone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.*
import com.pelberio.mika.ui.theme.MikaTheme
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import android.provider.Settings

@RunWith(RobolectricTestRunner::class)
class RenderPhoneTmpTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun shot(name: String, content: @Composable () -> Unit) {
        val scene = ImageComposeScene(1080, 2340, Density(2.75f)) {
            MikaTheme { CompositionLocalProvider(LocalContext provides app) { content() } }
        }
        var image = scene.render(0)
        for (f in 1..5) { ShadowLooper.idleMainLooper(); image = scene.render(f * 100_000_000L) }
        File("/tmp/phone-shots/$name.png").apply { parentFile.mkdirs() }.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
    }

    @Test
    fun render() {
        val status = SystemStatus(35, BuiltinShellStatus.NotSetUp, AccessibilityState.Off, true, false, false, false)
        shot("welcome") { WelcomeScreen {} }
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        shot("setup") { PhoneSetupScreen(status, false, {}, false, {}) }
        val r = ReleaseInfo("3.3.0", "Mika 3.3.0", "", null, "https://x", null)
        shot("about") { AboutScreen("3.2.8", "b9192e0", false, UpdateState(true, r, r), "", {}, {}, {}, {}, { "" }) }
        shot("licenses") { LicensesScreen {} }
        val on = status.copy(accessibility = AccessibilityState.On)
        shot("pairing") { PhoneSetupScreen(on, false, {}, false, {}) }
        val text = com.pelberio.mika.about.Diagnostics.render(com.pelberio.mika.about.DiagnosticsCollector.collect(app, on))
        println(text)
        shot("diag") { DiagnosticsSheet({ text }, {}) }
    }
}
