/*
 * Holds every argument of one SettingsContent call so that the call can be made again with the
 * same values. The three stored flag ints are forwarded unchanged, and only the composer and
 * changedNow come from the caller.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus

/**
 * The fields are fixed at construction, so each new run sees the same callbacks and labels as the
 * call that built this object.
 */
class SettingsContentRestart(
    val systemStatus: SystemStatus,
    val androidRelease: String?,
    val mainModel: String?,
    val onBack: () -> Unit,
    val onProblem: (String) -> Unit,
    val onOpenModels: () -> Unit,
    val onOpenPhoneOps: () -> Unit,
    val onOpenAppAccess: () -> Unit,
    val onOpenDuringWork: () -> Unit,
    val capsuleMode: CapsuleMode,
    val onOpenCapsule: () -> Unit,
    val onOpenNotifications: () -> Unit,
    val appLanguage: AppLanguage,
    val onOpenLanguage: () -> Unit,
    val onOpenMemory: () -> Unit,
    val onOpenAdvanced: () -> Unit,
    val versionName: String?,
    val updateVersion: String?,
    val onOpenAbout: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changedNow: Int): Any? {
        // Argument order must match SettingsContent exactly. Many neighbouring parameters
        // share a type, so swapping two callbacks or two labels still compiles.
        return SettingsContent(systemStatus, androidRelease, mainModel, onBack, onProblem,
            onOpenModels, onOpenPhoneOps, onOpenAppAccess, onOpenDuringWork, capsuleMode, onOpenCapsule,
            onOpenNotifications, appLanguage, onOpenLanguage, onOpenMemory, onOpenAdvanced, versionName, updateVersion,
            onOpenAbout, changed, changed1, defaults, composer, changedNow)
    }
}
