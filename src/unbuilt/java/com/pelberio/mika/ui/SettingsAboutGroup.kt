/*
 * Draws the About row of the settings list as one ListRow whose tap goes to onOpenAbout. Its
 * trailing slot holds a version value and a chevron.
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
internal fun ColumnScope.SettingsAboutGroup(versionName: String, updateVersion: String, onOpenAbout: () -> Unit) {
    ListRow(
        icon = MikaIcons.info,
        title = stringResource(R.string.settings_about),
        showDivider = true,
        trailing = {
            TrailingValue(AboutCopy.settingsValue(updateVersion, versionName))
            RowChevron()
        },
        onClick = onOpenAbout,
    )
}
