/*
 * Starts MainActivity under Robolectric and hosts it in the compose rule, to check the first-run
 * screen, that the conversation extra on the launch intent opens that chat, and that the
 * application and string resources are the app's own.
 */
package com.pelberio.mika.ui

import android.content.Intent
import androidx.activity.compose.ActivityHost
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: Android's launcher activity comes up on the first-run Welcome screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun firstStartShowsWelcome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { ActivityHost(activity) }
        compose.onNodeWithText(activity.getString(R.string.welcome_title)).assertExists()
    }

    @Test
    fun launchIntentOpensItsConversation() {
        val app = RuntimeEnvironment.getApplication() as MikaApp
        // The activity reads EXTRA_CONVERSATION on launch, and after composition settles the
        // chat's open conversation should be c9.
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONVERSATION, "c9")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        compose.setContent { ActivityHost(activity) }
        compose.waitForIdle()
        assertEquals("c9", app.chat.open.value.id)
    }

    @Test
    fun stringsResolveThroughR() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the application class declared in the manifest.
        assertEquals(MikaApp::class.java, app.javaClass)
        assertEquals("Mika", app.getString(R.string.app_name))
    }
}
