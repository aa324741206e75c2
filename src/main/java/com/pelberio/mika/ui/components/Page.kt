/*
 * Provides the page-level layout pieces. PageBackground paints the page colour behind its content.
 * SubPage stacks a top bar over a scrolling content column: the bar has a back button, a title and
 * optional trailing content. PageScaffold is SubPage with no trailing content, BarIconButton is
 * the bar's tinted icon button, and KeyboardDismissArea clears focus on taps.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Fills the screen with the page background colour. */
@Composable
fun PageBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.fillMaxSize().background(MikaTheme.colors.bg), content = content)
}

/**
 * A sub page: a bar with back, [title] and an optional [trailing] action, over a scrolling column
 * of [content].
 */
@Composable
fun SubPage(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageBackground {
        // The outer column fills the screen, so the bar stays fixed at the top while only the
        // content below it scrolls.
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BarIconButton(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    stringResource(R.string.back),
                    onBack,
                    Modifier.testTag("page-back"),
                )
                // weight(1f) gives the title all the width between the back button and any
                // trailing content. A long title is cut to one line with an ellipsis, and the
                // trailing content stays at the right edge.
                Text(
                    title,
                    Modifier.weight(1f).padding(horizontal = 4.dp),
                    color = MikaTheme.colors.ink,
                    style = MikaType.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // trailing is invoked with the row as receiver, so it can use RowScope modifiers
                // such as weight or align.
                trailing?.invoke(this)
            }
            // weight(1f) bounds this column to the height left below the bar. verticalScroll needs
            // that bound to scroll rather than grow past the screen. The horizontal padding comes
            // after the scroll, so it moves with the content.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                content()
                // A 24 dp gap at the end keeps the last item off the bottom edge when the page is
                // scrolled to its end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** A settings-style page: [SubPage] without a trailing action. */
@Composable
fun PageScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The arguments are named, so trailing keeps its null default.
    SubPage(title = title, onBack = onBack, content = content)
}

/** An icon button for a page bar. */
@Composable
fun BarIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        // The icon is tinted with the theme ink rather than the IconButton's default content
        // colour.
        Icon(icon, contentDescription = contentDescription, tint = MikaTheme.colors.ink)
    }
}

/** A box where tapping outside a text field clears focus, which closes the keyboard. */
@Composable
fun KeyboardDismissArea(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The focus manager is read once here, so the gesture handler below can clear focus without
    // reading a composition local.
    val focus = LocalFocusManager.current
    // With Unit as its key, pointerInput never restarts its tap detector on recomposition.
    Box(modifier.pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }) { content() }
}
