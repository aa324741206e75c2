/*
 * Holds the app's shared button and action-sheet controls. MikaButton turns a ButtonKind into one
 * of four Material3 buttons, and a ButtonSize into padding, minimum height and text style.
 * ActionSheet shows SheetAction choices as text buttons in an AlertDialog. Each choice runs its
 * action and then calls onDismiss, so the caller decides how the sheet closes.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** How prominent a [MikaButton] is. */
enum class ButtonKind { Primary, Secondary, Tonal, Text }

/** How large a [MikaButton] is. */
enum class ButtonSize { Small, Medium }

/** Mika's button: Material3's filled, outlined, tonal or text button by [kind]. */
@Composable
fun MikaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Medium,
    enabled: Boolean = true,
) {
    // Small uses 14 dp by 4 dp padding and Medium uses 20 dp by 10 dp, for every kind.
    val padding = if (size == ButtonSize.Small) PaddingValues(horizontal = 14.dp, vertical = 4.dp)
    else PaddingValues(horizontal = 20.dp, vertical = 10.dp)
    // heightIn is chained after the caller's modifier. It sets only a minimum of 34 dp or 44 dp,
    // so content can still make the button taller.
    val m = modifier.heightIn(min = if (size == ButtonSize.Small) 34.dp else 44.dp)
    // This one label serves all four kinds. It keeps to a single line with an ellipsis, so long
    // text is cut off rather than wrapping the button taller.
    val label: @Composable () -> Unit = {
        Text(text, style = if (size == ButtonSize.Small) MikaType.hint else MikaType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Each branch passes onClick, modifier and enabled by position, in the Material3 parameter
    // order, with the same padding and label.
    when (kind) {
        ButtonKind.Primary -> Button(onClick, m, enabled, contentPadding = padding) { label() }
        ButtonKind.Secondary -> OutlinedButton(onClick, m, enabled, contentPadding = padding) { label() }
        ButtonKind.Tonal -> FilledTonalButton(onClick, m, enabled, contentPadding = padding) { label() }
        ButtonKind.Text -> TextButton(onClick, m, enabled, contentPadding = padding) { label() }
    }
}

/** One choice of an [ActionSheet]; a [destructive] one is drawn in the danger colour. */
data class SheetAction(val label: String, val destructive: Boolean = false, val onClick: () -> Unit)

/** A list of [actions] about [title]; choosing one runs it and closes the sheet. */
@Composable
fun ActionSheet(title: String, actions: List<SheetAction>, onDismiss: () -> Unit) {
    /**
     * A tap outside the dialog, the back gesture and the Cancel button all call the same
     * onDismiss.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MikaType.body, maxLines = 3, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                for (a in actions) {
                    // The chosen action runs first and onDismiss second, so the action runs while
                    // the sheet's state is still open.
                    TextButton(onClick = { a.onClick(); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                        // Only the colour marks a destructive choice; it is placed and handled
                        // like any other.
                        Text(a.label, color = if (a.destructive) MikaTheme.colors.danger else MikaTheme.colors.ink)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
