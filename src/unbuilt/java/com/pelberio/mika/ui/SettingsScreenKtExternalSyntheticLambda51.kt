package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

/**
 * Replays one settings content call with its captured arguments. The captured masks stay fixed,
 * while the composer and changedNow come from each invocation.
 */
class SettingsContentLambda51(
    val onFirstClick: Function0<Unit>,
    val firstLabel: String?,
    val secondLabel: String?,
    val onSecondClick: Function0<Unit>,
    val sandboxStatus: SandboxStatus?,
    val onThirdClick: Function0<Unit>,
    val firstFlag: Boolean,
    val onFourthClick: Function0<Unit>,
    val count: Int?,
    val onFifthClick: Function0<Unit>,
    val secondFlag: Boolean,
    val onSixthClick: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changedNow: Int): Any? {
        // Neighbouring callbacks and flags share types, so the order here must match the callee.
        return settingsContentLambda51(onFirstClick, firstLabel, secondLabel, onSecondClick, sandboxStatus,
            onThirdClick, firstFlag, onFourthClick, count, onFifthClick, secondFlag, onSixthClick, changed,
            changed1, defaults, composer, changedNow)
    }
}
