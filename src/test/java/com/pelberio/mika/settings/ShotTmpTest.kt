package com.pelberio.mika.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.ui.*
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.task.ParallelCapability
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShotTmpTest {
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    private fun shot(name: String, content: @Composable () -> Unit) {
        val scene = ImageComposeScene(1080, 2000, Density(2.75f)) {
            MikaTheme { CompositionLocalProvider(LocalContext provides app) { content() } }
        }
        var image = scene.render(0)
        for (f in 1..5) { ShadowLooper.idleMainLooper(); Thread.sleep(50); image = scene.render(f * 100_000_000L) }
        File("target/screens/$name.png").apply { parentFile.mkdirs() }.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
    }
    @Test fun shots() {
        val st = SystemStatus(34, BuiltinShellStatus.Running, AccessibilityState.Off, false, false, false, false)
        shot("set-home") { SettingsScreen(app.providers, st, "14", {}, {}, {}) }
        shot("set-work") { DuringWorkScreen(true, {}, false, {}, ParallelSetting(2, ParallelCapability(1, ParallelCapability.LOW_RAM)), {}, {}, false, {}, com.pelberio.mika.settings.OperatingPace.Normal, {}, false, {}, 60, {}) }
        shot("set-phone") { PhoneOpsScreen(st, "14", {}, {}, {}, {}) }
        shot("set-recovery") { RecoveryScreen({}, {}) }
        shot("set-notif") { NotificationsScreen(st, {}, {}) }
        shot("set-proxy") { NetProxyDialog("bad", {}, {}) }
        shot("speech") { SpeechModelScreen(app.providers, {}) }
    }
}
