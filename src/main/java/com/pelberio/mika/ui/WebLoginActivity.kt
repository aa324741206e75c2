package com.pelberio.mika.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The in-app browser on a screen of its own, where [com.pelberio.mika.cap.web.WebHandover] hands a
 * site's login page to the user; leaving the browser closes it.
 */
class WebLoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MikaTheme { BrowserScreen(UserBrowser.of(this), ::finish) } }
    }
}
