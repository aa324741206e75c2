/*
 * Draws the Advanced entry of the settings list as one ListRow with an icon, a title, a subtitle
 * and a chevron. A tap calls onOpenAdvanced, and the row keeps no state of its own.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.SettingsAdvancedGroup(onOpenAdvanced: () -> Unit) {
    ListRow(
        icon = MikaIcons.wrench,
        title = stringResource(R.string.settings_advanced),
        subtitle = stringResource(R.string.settings_advanced_sub),
        showDivider = true,
        trailing = { RowChevron() },
        onClick = onOpenAdvanced,
    )
}
