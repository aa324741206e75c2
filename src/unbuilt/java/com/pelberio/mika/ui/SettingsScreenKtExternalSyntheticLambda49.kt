package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus

/**
 * Holds the arguments of one settings content call. Invoking it replays that call with the same
 * captured values, the given composer and the current change mask.
 */
class SettingsContentLambda49(
    val systemStatus: SystemStatus,
    val firstLabel: String?,
    val secondLabel: String?,
    val onFirstClick: Function0<Unit>,
    val onSelect: Function1<String, Unit>,
    val onSecondClick: Function0<Unit>,
    val onThirdClick: Function0<Unit>,
    val onFourthClick: Function0<Unit>,
    val onFifthClick: Function0<Unit>,
    val capsuleMode: CapsuleMode,
    val onCapsuleModeClick: Function0<Unit>,
    val onSixthClick: Function0<Unit>,
    val appLanguage: AppLanguage,
    val onLanguageClick: Function0<Unit>,
    val onSeventhClick: Function0<Unit>,
    val onEighthClick: Function0<Unit>,
    val thirdLabel: String?,
    val fourthLabel: String?,
    val onNinthClick: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changedNow: Int): Any? {
        // Argument order must match settingsContentLambda49 exactly. Many neighbouring parameters
        // share a type, so swapping two callbacks or two labels still compiles.
        return settingsContentLambda49(systemStatus, firstLabel, secondLabel, onFirstClick, onSelect,
            onSecondClick, onThirdClick, onFourthClick, onFifthClick, capsuleMode, onCapsuleModeClick,
            onSixthClick, appLanguage, onLanguageClick, onSeventhClick, onEighthClick, thirdLabel, fourthLabel,
            onNinthClick, changed, changed1, defaults, composer, changedNow)
    }
}
