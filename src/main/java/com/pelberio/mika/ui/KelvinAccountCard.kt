/*
 * Renders the Kelvin account card, which is a sign-in form while signed out and an account summary
 * while signed in. It reads everything about the account from the store's state flow and keeps
 * only the form's own values locally: relay text, username, password, consent, a local error and
 * an attempt counter. While signed out, the card reloads the login config each time the resolved
 * relay changes. Sign-in runs in the composition's coroutine scope and, when it succeeds, starts
 * the task bridge service. The attempt counter ensures that only the newest login attempt reports
 * an error or clears the password.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.kelvin.KelvinTaskBridgeService
import com.pelberio.mika.settings.KelvinAccountStore
import com.pelberio.mika.settings.KelvinWire
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun KelvinAccountCard(account: KelvinAccountStore) {
    // Collected as Compose state, so every read of state.value below recomposes the card when the
    // store emits.
    val state = account.state.collectAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // getPackageInfo throws when the package is absent, so a successful call means the legacy app
    // is installed; the check runs once per context.
    val legacyInstalled = remember(context) {
        runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo("com.kelvinai.kkassistant", 0)
        }.isSuccess
    }
    // Any locale string starting with "zh" selects "zh" and everything else selects "en"; the
    // result is sent as the lang query of the terms and privacy pages.
    val lang = if (stringResource(R.string.ui_locale).startsWith("zh")) "zh" else "en"
    val colors = MikaTheme.colors
    var region by rememberSaveable { mutableStateOf(state.value.relayUrl) }
    // A typed relay other than the two regions is used as typed; blank means the global relay.
    val relayUrl = when (val typed = region.trim().trimEnd('/')) {
        "https://relay.cn.example" -> "https://relay.cn.example"
        "" -> "https://relay.global.example:6868"
        else -> typed
    }
    // Username and consent are saveable, while the password uses plain remember and so is not
    // written into saved instance state.
    var username by rememberSaveable { mutableStateOf(state.value.username) }
    var password by remember { mutableStateOf("") }
    // Consent starts unchecked and is reset by the region buttons and by sign-out, so it must be
    // given again for each relay.
    var consent by rememberSaveable { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    // Each login attempt takes the next value, and sign-out bumps it as well; an attempt whose
    // number no longer matches has been superseded.
    var loginSeq by remember { mutableIntStateOf(0) }

    // Keyed on the resolved relay and on the signed-in flag, so each edit to the relay field
    // cancels the running load and starts a new one.
    LaunchedEffect(relayUrl, state.value.signedIn) {
        if (!state.value.signedIn) {
            try {
                account.loadLoginConfig(relayUrl)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a restart caused by a key change ends quietly
                // instead of being shown as an error.
                throw e
            } catch (e: Exception) {
                // Any other failure is shown in the footer, and a null message leaves the store's
                // own error visible.
                localError = e.message
            }
        }
    }

    // While signed in, links use the stored relay; otherwise they use the relay currently typed in
    // the form. The path is appended to the relay's origin, and a failed open shows a fixed
    // localized message.
    fun open(path: String) {
        val openedUrl = if (state.value.signedIn) state.value.relayUrl else relayUrl
        runCatching { uriHandler.openUri(KelvinWire.origin(openedUrl) + path) }.onFailure {
            localError = context.getString(R.string.kelvin_account_open_failed)
        }
    }

    GroupLabel(stringResource(R.string.kelvin_account_title))
    // The migration note appears only while signed out and only when the legacy package was found.
    if (!state.value.signedIn && legacyInstalled) {
        FooterNote(stringResource(R.string.kelvin_legacy_migration_note), color = colors.warn)
    }
    GroupCard(modifier = Modifier.testTag("kelvin-account-card")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = if (state.value.signedIn) state.value.username else stringResource(R.string.kelvin_account_signin_title),
                color = colors.ink,
                style = MikaType.title,
            )
            // Null credits show a loading text; known credits use two decimals, so 12.5 is shown
            // as "12.50" in the default locale's number format.
            Text(
                text = if (state.value.signedIn) {
                    state.value.credits?.let {
                        stringResource(R.string.kelvin_account_credits, "%.2f".format(it))
                    } ?: stringResource(R.string.kelvin_account_loading_credits)
                } else {
                    stringResource(R.string.kelvin_account_signin_note)
                },
                color = colors.ink2,
                style = MikaType.body,
            )
            if (state.value.signedIn) {
                Text(
                    text = state.value.relayUrl,
                    color = colors.ink3,
                    style = MikaType.caption,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refresh failures are dropped by runCatching, and the button stays disabled
                    // while the store is busy.
                    MikaButton(
                        text = if (state.value.busy) stringResource(R.string.kelvin_account_refreshing)
                        else stringResource(R.string.kelvin_account_refresh),
                        onClick = { scope.launch { runCatching { account.refresh() } } },
                        kind = ButtonKind.Secondary,
                        size = ButtonSize.Small,
                        enabled = !state.value.busy,
                    )
                }
                // Sign-out bumps loginSeq first, so a login still in flight will not later write
                // its error into the form; the password and consent are cleared after it.
                MikaButton(
                    text = stringResource(R.string.kelvin_account_signout),
                    onClick = {
                        loginSeq += 1
                        localError = null
                        runCatching { account.signOut() }.onFailure {
                            localError = context.getString(R.string.kelvin_account_signout_failed)
                        }
                        password = ""
                        consent = false
                    },
                    kind = ButtonKind.Text,
                    size = ButtonSize.Small,
                )
                // A loaded catalog with no models shows a warning, while a catalog that is still
                // null shows nothing.
                state.value.catalog?.models?.let { models ->
                    if (models.isEmpty()) {
                        Text(
                            text = stringResource(R.string.kelvin_account_no_models),
                            color = colors.warn,
                            style = MikaType.caption,
                        )
                    }
                }
            }
        }

        // The sign-in form appears only while signed out.
        if (!state.value.signedIn) {
            FlowRow(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Picking a region overwrites the relay text, clears the local error and withdraws
                // consent.
                TextButton(
                    onClick = {
                        region = "https://relay.global.example:6868"
                        localError = null
                        consent = false
                    },
                    enabled = !state.value.busy,
                ) { Text(stringResource(R.string.kelvin_account_global)) }
                TextButton(
                    onClick = {
                        region = "https://relay.cn.example"
                        localError = null
                        consent = false
                    },
                    enabled = !state.value.busy,
                ) { Text(stringResource(R.string.kelvin_account_china)) }
            }
            // The hint shows the resolved relay, so an empty field displays the global address it
            // will fall back to.
            InputRow(
                label = stringResource(R.string.kelvin_account_relay),
                value = region,
                onValueChange = { region = it },
                hint = relayUrl,
                keyboardType = KeyboardType.Uri,
                modifier = Modifier.testTag("kelvin-relay"),
            )
            InputRow(
                label = stringResource(R.string.kelvin_account_username),
                value = username,
                onValueChange = { username = it },
                hint = stringResource(R.string.kelvin_account_title),
                modifier = Modifier.testTag("kelvin-username"),
            )
            InputRow(
                label = stringResource(R.string.kelvin_account_password),
                value = password,
                onValueChange = { password = it },
                hint = stringResource(R.string.kelvin_account_password_hint),
                keyboardType = KeyboardType.Password,
                secret = true,
                modifier = Modifier.testTag("kelvin-password"),
            )
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = consent,
                    onCheckedChange = { consent = it },
                    enabled = !state.value.busy,
                )
                Text(
                    text = stringResource(R.string.kelvin_account_consent),
                    modifier = Modifier.weight(1f),
                    color = colors.ink2,
                    style = MikaType.caption,
                )
            }
            FlowRow(
                modifier = Modifier.padding(start = 44.dp),
            ) {
                TextButton(
                    onClick = { open("/terms?lang=$lang") },
                ) { Text(stringResource(R.string.kelvin_account_terms)) }
                TextButton(
                    onClick = { open("/privacy?lang=$lang") },
                ) { Text(stringResource(R.string.kelvin_account_privacy)) }
            }
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Enabled only when not busy, consent is given, the username is not blank and the
                // password is not empty. The password is snapshotted before launch so later edits
                // do not change what is sent. For example, if attempt 1 is running and the user
                // signs out, loginSeq becomes 2, so a late failure of attempt 1 neither sets an
                // error nor clears the field.
                MikaButton(
                    text = if (state.value.busy) stringResource(R.string.kelvin_account_signing_in)
                    else stringResource(R.string.kelvin_account_signin),
                    onClick = {
                        localError = null
                        val passwordSnapshot = password
                        val seq = ++loginSeq
                        scope.launch {
                            try {
                                // The bridge service is started only when login returns without
                                // throwing.
                                account.login(relayUrl, username, passwordSnapshot, consent)
                                // Signed in, the phone takes tasks from the account's computers.
                                KelvinTaskBridgeService.startIfSignedIn(context)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The exception message is shown only if this is still the newest
                                // attempt.
                                if (seq == loginSeq) localError = e.message
                            } finally {
                                // Clear the password field unless a newer attempt has started.
                                if (seq == loginSeq) password = ""
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("kelvin-login"),
                    enabled = !state.value.busy && consent && username.isNotBlank() && password.isNotEmpty(),
                )
                TextButton(
                    onClick = { open("/account") },
                ) { Text(stringResource(R.string.kelvin_account_with_kelvin)) }
            }
        }
    }

    // A local error takes precedence over the store's error, and only one of the two is shown.
    val visibleError = localError ?: state.value.error
    if (visibleError != null) {
        FooterNote(
            text = visibleError,
            modifier = Modifier.testTag("kelvin-account-error"),
            color = colors.warn,
        )
    }
    // Shown while signed out whenever the login config for the chosen relay is not marked
    // available.
    if (!state.value.signedIn && !state.value.loginConfig.available) {
        FooterNote(stringResource(R.string.kelvin_account_config_unknown))
    }
}
