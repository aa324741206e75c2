/*
 * Tests the update flow in three ways. It checks how AppVersion orders version strings. It checks
 * that UpdateChecker keeps its state in a file across a failure and a restart, against a
 * ReleaseServer whose latest version and failure switch the test changes. It checks that the About
 * screen's check button reaches that server through the release API stored in UPDATE_PREFS. The
 * clock is a lambda over a local variable, so the throttle window is crossed by moving that
 * variable rather than by waiting.
 */
package com.pelberio.mika.about

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.*
import com.pelberio.mika.MikaApp
import com.pelberio.mika.ui.AboutCopy
import com.pelberio.mika.ui.AboutScreen
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.release.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun versionsCompareNumerically() {
        // A leading v is accepted and parts compare as numbers, so 10 beats 9 instead of sorting
        // as text.
        assertTrue(AppVersion.isNewer("v3.2.10", "3.2.9"))
        // A release outranks a pre-release with the same numbers; the last assertion checks the
        // reverse.
        assertTrue(AppVersion.isNewer("3.3.0", "3.3.0-beta1"))
        assertFalse(AppVersion.isNewer("3.2.8", "3.2.8"))
        // An extra trailing .0 part is not counted as making the other side newer.
        assertFalse(AppVersion.isNewer("v3.2.8", "3.2.8.0"))
        assertFalse(AppVersion.isNewer("3.3.0-rc1", "3.3.0"))
    }

    @Test
    fun newerReleaseIsAvailableFailureKeepsItAndStateSurvivesRestart() = runBlocking {
        ReleaseServer("3.3.0").use { server ->
            val file = File(tmp.root, "update-state.json")
            var now = 1_000_000L
            val first = UpdateChecker(file, "3.2.8", releaseApi = server.releaseApi, now = { now })
            // The temporary folder starts empty, so the first auto check runs and reports true.
            assertTrue(first.autoCheck())
            assertEquals("3.3.0", first.state.value.available?.version)
            server.failing = true
            // A manual check against a failing server marks the status Failed but keeps the
            // release found earlier.
            first.check(manual = true)
            assertEquals(CheckStatus.Failed, first.state.value.status)
            assertEquals("3.3.0", first.state.value.available?.version)

            // A restart reads the file: the release is still there and the auto check stays throttled.
            now += 60 * 60 * 1000L
            val second = UpdateChecker(file, "3.2.8", releaseApi = server.releaseApi, now = { now })
            assertFalse(second.autoCheck())
            assertEquals("3.3.0", second.state.value.available?.version)
            // One hour plus the full interval past the first check is outside the throttle window.
            // The server now reports the installed version, so the check runs, latest becomes
            // 3.2.8 and available is cleared.
            now += UpdateSchedule.INTERVAL_MS
            server.failing = false
            server.latest = "3.2.8"
            assertTrue(second.autoCheck())
            assertEquals("3.2.8", second.state.value.latest?.version)
            assertNull(second.state.value.available)
        }
    }

    @Test
    fun aboutScreenCheckReachesReleaseServer() {
        ReleaseServer("9.0.0").use { server ->
            val app = RuntimeEnvironment.getApplication() as MikaApp
            // Stores the server's address under KEY_RELEASE_API, the setting the app's update
            // checker is pointed through.
            app.getSharedPreferences(UPDATE_PREFS, 0).edit().putString(KEY_RELEASE_API, server.releaseApi).commit()
            compose.setContent {
                MikaTheme {
                    CompositionLocalProvider(LocalContext provides app) {
                        val state by app.updates.state.collectAsState()
                        AboutScreen("3.2.8", "b9192e0", false, state, "", app.updates::checkInBackground, {}, {}, {}, { "" })
                    }
                }
            }
            compose.onNodeWithTag("about-check").performClick()
            // manualRounds reaching 1 marks the clicked check as finished, so the copy is only
            // looked for after that.
            compose.waitUntil(5_000) { app.updates.state.value.manualRounds == 1 }
            compose.onNodeWithText(AboutCopy.available("9.0.0")).assertExists()
            assertTrue(AboutCopy.drawerDot(app.updates.state.value))
        }
    }
}
