/*
 * Draws the first onboarding page: a centred title and body, and a full-width button that calls
 * onContinue. It keeps no state, so moving on is left wholly to the caller.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R

/** The first onboarding screen: what Mika is, and a button that continues to the model step. */
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 48.dp).testTag("welcome"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one below share the height left over after the text and button. The
        // title and body therefore sit centred in the space above the button.
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.welcome_title),
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.welcome_body),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With no spacer after it, the button rests on the column's 48 dp bottom padding.
        Spacer(Modifier.weight(1f))
        // The tags "welcome" and "welcome-continue" let UI tests find the page and its button.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth().testTag("welcome-continue")) {
            Text(stringResource(R.string.welcome_continue))
        }
    }
}
