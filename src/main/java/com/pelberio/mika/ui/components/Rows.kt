/*
 * Provides the row and field building blocks that settings-style screens stack inside a GroupCard.
 * ListRow is the base row, and NavRow is built on it by adding a chevron after any trailing
 * content. RadioRow, InputRow, SearchField, MikaSwitch and SegmentedControl each wrap a Material 3
 * component with Mika's colours, type and spacing. None of them holds state: values and selections
 * come in as parameters and changes leave through callbacks, so the caller owns the state and must
 * feed updated values back.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * A row in a [GroupCard]: an optional [icon] tile in [tone], a [title] and [subtitle], and an
 * optional [trailing] slot. Clickable when [onClick] is given and [enabled]; a disabled row is
 * dimmed. With [valuePrimary] the title is drawn in [valueColor], as for an action row.
 */
@Composable
fun ListRow(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    valuePrimary: Boolean = false,
    valueColor: Color = Color.Unspecified,
    tone: TileTone = TileTone.Neutral,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = MikaTheme.colors
    // The custom colour needs both flags: valuePrimary with an unspecified valueColor still draws
    // the title in ink, and a valueColor without valuePrimary is ignored.
    val titleColor = if (valuePrimary && valueColor != Color.Unspecified) valueColor else c.ink
    // A disabled row fades its title and subtitle to 45% alpha; the icon tile and trailing slot
    // keep full colour.
    val alpha = if (enabled) 1f else 0.45f
    // Clickable sits before heightIn and padding, so the touch target and ripple cover the whole
    // padded row. A row without onClick gets no clickable at all, even when enabled.
    Row(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no icon there is no tile and no spacer, so the text starts right at the 16dp
        // padding.
        if (icon != null) IconTile(icon, tone)
        // Weight 1 gives the text column all leftover width, which keeps the trailing slot pinned
        // to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor.copy(alpha = alpha), style = MikaType.body)
            // An empty subtitle is treated like null, so no blank caption line is drawn.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = c.ink3.copy(alpha = alpha), style = MikaType.caption)
            }
        }
        // Trailing content runs in the row's RowScope, so it can use weight or alignment.
        trailing?.invoke(this)
    }
}

/** A row that opens another page: [icon], [title], an optional [trailing] value, and a chevron. */
@Composable
fun NavRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The trailing lambda is always passed, so every NavRow ends in a chevron, placed after the
    // caller's own trailing content.
    ListRow(icon, title, subtitle, modifier = modifier, onClick = onClick) {
        trailing?.invoke(this)
        Icon(Icons.AutoMirrored.Rounded.ChevronRight, contentDescription = null, tint = MikaTheme.colors.ink3)
    }
}

/**
 * A choice row with a radio button: [label], an optional [note] below it, an optional [trailing]
 * slot, and a divider above when [divider] is set.
 */
@Composable
fun RadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    note: String? = null,
    divider: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The divider is drawn above the row, as a sibling in the caller's column. A caller that sets
    // it only for rows after the first gets lines between rows and none at the top.
    if (divider) HorizontalDivider(color = MikaTheme.colors.line)
    // The whole row and the radio button call the same onClick, so tapping the label or the button
    // gives one result; enabled false turns both off.
    Row(
        modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(label, color = MikaTheme.colors.ink, style = MikaType.body)
            // A null or empty note adds nothing below the label.
            if (!note.isNullOrEmpty()) Text(note, color = MikaTheme.colors.ink3, style = MikaType.caption)
        }
        trailing?.invoke(this)
    }
}

/** A labelled text field row; [secret] hides the typed text. */
@Composable
fun InputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    // Without a hint no placeholder slot is set. With secret on, the field only masks what is
    // shown; onValueChange still receives the real text.
    OutlinedTextField(
        value,
        onValueChange,
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        label = { Text(label) },
        placeholder = hint?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A one-line search field with a search icon. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
) {
    // The placeholder slot is always set, so the default empty string shows an empty placeholder.
    OutlinedTextField(
        value,
        onValueChange,
        modifier.fillMaxWidth().padding(vertical = 6.dp),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        singleLine = true,
    )
}

/** Mika's switch. */
@Composable
fun MikaSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier, enabled = enabled)
}

/** A row of mutually exclusive segments; [tags] gives each segment a test tag. */
@Composable
fun SegmentedControl(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tags: List<String>? = null,
) {
    // A selected index outside the labels marks no segment as selected.
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // itemShape(i, labels.size) rounds only the outer corners of the first and last segments.
        // If tags is shorter than labels, getOrNull leaves the extra segments untagged.
        labels.forEachIndexed { i, label ->
            SegmentedButton(
                selected = i == selected,
                onClick = { onSelect(i) },
                shape = SegmentedButtonDefaults.itemShape(i, labels.size),
                modifier = tags?.getOrNull(i)?.let { Modifier.testTag(it) } ?: Modifier,
                label = { Text(label, maxLines = 1) },
            )
        }
    }
}
