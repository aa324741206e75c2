/*
 * Holds the English text of the about and licences screens and works out, from an UpdateState, the
 * line under the update row and whether the drawer shows a dot. AboutScreen stacks a version and
 * build card, an updates card with a manual check button, and a help card, and passes link
 * opening, licence navigation and going back to the caller's lambdas. The diagnostics text is
 * built only when its row is tapped, then kept in saveable state that opens DiagnosticsSheet until
 * it is dismissed. LicensesScreen lists a fixed list of libraries in the order they are declared.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.NavRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Text of the about and licenses screens and the update hints elsewhere. */
object AboutCopy {
    const val TITLE = "About Mika"
    const val VERSION = "Version"
    const val BUILD = "Build"
    const val DEBUG = "debug build"
    const val UPDATES = "Updates"
    const val CHECK = "Check for update"
    const val CHECKING = "Checking…"
    const val UP_TO_DATE = "Mika is up to date."
    const val CHECK_FAILED = "The check failed. Try again later."
    const val NOT_CHECKED = "Not checked yet."
    const val NO_CHANNEL = "Update checks are off in this build."
    const val OPEN_RELEASE = "Open release page"
    const val SUPPORT = "Help"
    const val FEEDBACK = "Report a problem"
    const val FEEDBACK_SUB = "Opens a new issue with the phone model and Android version filled in"
    const val LICENSES = "Open-source licences"
    const val DIAGNOSTICS = "Diagnostics"
    const val DIAGNOSTICS_SUB = "The phone and setup state, to copy into a report"
    const val CLOSE = "Close"
    const val NO_BROWSER = "No browser is installed to open this link."
    const val LICENSES_NOTE = "Mika is built with these libraries. Each is used under the licence shown."

    /** "Version 3.2.9 is available" for the row and the settings pill. */
    fun available(version: String) = "Version $version is available"

    /** The drawer shows a dot on About while a newer release is waiting. */
    fun drawerDot(state: UpdateState): Boolean = state.enabled && state.available != null

    /** The line under the update row. */
    fun statusLine(state: UpdateState): String = when {
        // The checks run top to bottom and the first match wins. Turned-off checks hide everything
        // else, and a running check hides a known release. A known release comes before a failure,
        // so with status Failed and available 3.2.9 the line reads "Version 3.2.9 is available". A
        // non-null latest counts as up to date even when status is not Done.
        !state.enabled -> NO_CHANNEL
        state.status == CheckStatus.Checking -> CHECKING
        state.available != null -> available(state.available.version)
        state.status == CheckStatus.Failed -> CHECK_FAILED
        state.latest != null || state.status == CheckStatus.Done -> UP_TO_DATE
        else -> NOT_CHECKED
    }
}

/**
 * The about screen: version and build, the update state with a manual check, the feedback link,
 * the licences and the diagnostics text.
 */
@Composable
fun AboutScreen(
    appVersion: String,
    buildCommit: String,
    debugBuild: Boolean,
    update: UpdateState,
    feedbackUrl: String,
    onCheckForUpdate: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenLicenses: () -> Unit,
    onBack: () -> Unit,
    renderDiagnostics: () -> String,
) {
    // A null value means the dialog is closed. rememberSaveable keeps the text across
    // configuration changes, so an open dialog comes back with the same text.
    var diagnostics by rememberSaveable { mutableStateOf<String?>(null) }
    PageScaffold(AboutCopy.TITLE, onBack) {
        GroupCard {
            ListRow(null, AboutCopy.VERSION, trailing = { Text(appVersion, style = MikaType.body) })
            // In a debug build the build marker is added after the commit, for example "abc123 ·
            // debug build".
            ListRow(
                null,
                AboutCopy.BUILD,
                trailing = { Text(if (debugBuild) "$buildCommit · ${AboutCopy.DEBUG}" else buildCommit, style = MikaType.body) },
            )
        }
        GroupLabel(AboutCopy.UPDATES)
        GroupCard {
            // The pill lambda is built inside let, so when no release is available trailing is
            // null and the row has no trailing content.
            ListRow(
                Icons.Filled.SystemUpdate,
                AboutCopy.UPDATES,
                subtitle = AboutCopy.statusLine(update),
                modifier = Modifier.testTag("about-update"),
                trailing = update.available?.let { r -> { StatusPill(r.version, PillTone.Warn) } },
            )
            // The release page row shows only while a newer release is known, and it opens that
            // release's pageUrl.
            update.available?.let { r ->
                NavRow(Icons.Filled.Description, AboutCopy.OPEN_RELEASE, { onOpenUrl(r.pageUrl) })
            }
        }
        // The label switches to the checking text while a check runs. The button is enabled only
        // when checks are on and none is running, so another tap cannot start a second check while
        // one is in progress.
        MikaButton(
            if (update.status == CheckStatus.Checking) AboutCopy.CHECKING else AboutCopy.CHECK,
            onCheckForUpdate,
            Modifier.fillMaxWidth().padding(top = 8.dp).testTag("about-check"),
            kind = ButtonKind.Tonal,
            size = ButtonSize.Medium,
            enabled = update.enabled && update.status != CheckStatus.Checking,
        )
        GroupLabel(AboutCopy.SUPPORT)
        GroupCard {
            // The feedback row and the release row both open their links through onOpenUrl, which
            // is supplied by the caller.
            NavRow(Icons.Filled.BugReport, AboutCopy.FEEDBACK, { onOpenUrl(feedbackUrl) }, subtitle = AboutCopy.FEEDBACK_SUB)
            NavRow(Icons.Filled.Gavel, AboutCopy.LICENSES, onOpenLicenses)
            // renderDiagnostics is called once, at the tap, and its result is stored. That stored
            // text opens the sheet below.
            NavRow(
                Icons.Filled.Description,
                AboutCopy.DIAGNOSTICS,
                { diagnostics = renderDiagnostics() },
                Modifier.testTag("about-diagnostics"),
                subtitle = AboutCopy.DIAGNOSTICS_SUB,
            )
        }
    }
    // The sheet is placed outside the page scaffold. Its render lambda only returns the stored
    // text, so opening it does not call renderDiagnostics again, and dismissing it sets the state
    // back to null, which removes the dialog.
    diagnostics?.let { text -> DiagnosticsSheet({ text }, { diagnostics = null }) }
}

/** A library the app ships, with its licence. */
private data class Library(val name: String, val owner: String, val licence: String)

// The runtime libraries pom.xml puts into the app (test and provided scopes are not shipped).
private val LIBRARIES = listOf(
    Library("Kotlin standard library", "JetBrains", "Apache License 2.0"),
    Library("kotlinx.coroutines", "JetBrains", "Apache License 2.0"),
    Library("kotlinx.serialization", "JetBrains", "Apache License 2.0"),
    Library("OkHttp", "Square", "Apache License 2.0"),
    Library("Okio", "Square", "Apache License 2.0"),
    Library("Compose UI and Foundation", "The Android Open Source Project, JetBrains", "Apache License 2.0"),
    Library("Compose Material 3", "The Android Open Source Project, JetBrains", "Apache License 2.0"),
    Library("Material Icons Extended", "Google", "Apache License 2.0"),
    Library("AndroidX Lifecycle", "The Android Open Source Project", "Apache License 2.0"),
    Library("AndroidX Annotation", "The Android Open Source Project", "Apache License 2.0"),
    Library("Skiko", "JetBrains", "Apache License 2.0"),
)

/** The open-source libraries the app ships and their licences. */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    PageScaffold(AboutCopy.LICENSES, onBack) {
        FooterNote(AboutCopy.LICENSES_NOTE)
        GroupCard {
            // Each row's subtitle joins owner and licence, for example "Square · Apache License
            // 2.0".
            LIBRARIES.forEach { lib ->
                ListRow(null, lib.name, subtitle = "${lib.owner} · ${lib.licence}")
            }
        }
    }
}

/** A dialog showing the diagnostics text, rendered once when it opens; the text is selectable. */
@Composable
fun DiagnosticsSheet(render: () -> String, onDismiss: () -> Unit) {
    // remember has no keys, so render runs once each time the dialog enters composition. A
    // different render lambda passed later is ignored until the dialog leaves composition and
    // comes back.
    val text = androidx.compose.runtime.remember { render() }
    // The Close button and a dismiss request from outside the dialog both call onDismiss, and the
    // dialog has no other buttons.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(AboutCopy.CLOSE) } },
        title = { Text(AboutCopy.DIAGNOSTICS) },
        text = {
            SelectionContainer(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The selectable text is capped at 420 dp tall and scrolls inside that space, so a
                // long report does not grow the dialog. It uses a 12 sp monospace font so that
                // column alignment in the text is kept.
                Text(
                    text,
                    Modifier.testTag("diagnostics-text"),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    color = MikaTheme.colors.ink,
                )
            }
        },
    )
}
