/*
 * Draws the main settings group as six rows in a fixed order: model, phone operations, during
 * work, capsule, language and notifications. Each row forwards its tap to its own callback. The
 * trailing slots turn the passed status, capsule mode, model name and language into short values.
 * Only the model row sets showDivider, and it is the group's first row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.SettingsMainGroup(
    status: SystemStatus,
    capsuleMode: CapsuleMode,
    mainModel: String,
    language: AppLanguage,
    onOpenModels: () -> Unit,
    onOpenPhoneOps: () -> Unit,
    onOpenDuringWork: () -> Unit,
    onOpenCapsule: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenNotifications: () -> Unit,
) {
    ListRow(
        icon = MikaIcons.spark,
        title = stringResource(R.string.settings_model),
        subtitle = stringResource(R.string.settings_model_sub),
        showDivider = true,
        trailing = { ModelTrailing(mainModel) },
        onClick = onOpenModels,
    )
    // The phone operations pill is built from the same SystemStatus that feeds the notification
    // summary below.
    ListRow(
        icon = MikaIcons.phone,
        title = stringResource(R.string.settings_phone_ops),
        trailing = { PhoneOpsPill(status); RowChevron() },
        onClick = onOpenPhoneOps,
    )
    ListRow(
        icon = MikaIcons.moon,
        title = stringResource(R.string.settings_during_work),
        subtitle = stringResource(R.string.settings_during_work_sub),
        trailing = { Toggle(on = false, onToggle = {}) },
        onClick = onOpenDuringWork,
    )
    // The capsule row takes its texts from CapsuleSettingsCopy constants rather than string
    // resources. The value it shows is the label for the current capsuleMode.
    ListRow(
        icon = MikaIcons.message,
        title = CapsuleSettingsCopy.TITLE,
        subtitle = CapsuleSettingsCopy.SUBTITLE,
        trailing = { RowValue(CapsuleSettingsCopy.label(capsuleMode)); RowChevron() },
        onClick = onOpenCapsule,
    )
    ListRow(
        icon = MikaIcons.globe,
        title = stringResource(R.string.settings_language_appearance),
        trailing = { RowValue(languageLabel(language)); RowChevron() },
        onClick = onOpenLanguage,
    )
    // notificationOverview reduces status to an overview, and StatusCopy maps that overview's
    // summary to a display string and a tone. Both are destructured so the trailing RowValue
    // receives the text and its tone together.
    val (summary, notifTone) = StatusCopy.notificationSummary(notificationOverview(status).summary)
    ListRow(
        icon = MikaIcons.bell,
        title = StatusCopy.NOTIFICATIONS,
        subtitle = stringResource(R.string.settings_notif_sub),
        trailing = { RowValue(summary, notifTone); RowChevron() },
        onClick = onOpenNotifications,
    )
}
