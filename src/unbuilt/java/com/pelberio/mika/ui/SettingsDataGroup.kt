/*
 * Draws the data group of the settings list: an optional memory row, then the app access row. A
 * caller hides the memory row by passing null for onOpenMemory, and that same null check decides
 * the divider flag of the app access row.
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
internal fun ColumnScope.SettingsDataGroup(onOpenMemory: (() -> Unit)?, onOpenAppAccess: () -> Unit) {
    // let passes the non-null handler in as it, so the memory row is emitted only when a callback
    // exists, and that callback becomes its click action.
    onOpenMemory?.let {
        ListRow(
            icon = MikaIcons.heart,
            title = stringResource(R.string.settings_memory_data),
            subtitle = stringResource(R.string.settings_memory_sub),
            showDivider = true,
            trailing = { RowChevron() },
            onClick = it,
        )
    }
    ListRow(
        icon = MikaIcons.shield,
        title = stringResource(R.string.appaccess_title),
        subtitle = stringResource(R.string.appaccess_row_sub),
        // First row of the group when the memory row is hidden
        showDivider = onOpenMemory == null,
        trailing = { RowChevron() },
        onClick = onOpenAppAccess,
    )
}
