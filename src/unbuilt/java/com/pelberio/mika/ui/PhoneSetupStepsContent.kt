/*
 * Renders one row per setup step, in the enum's declaration order. Each row takes its mark from
 * the view and is marked current when it matches the view's current step. StepBody builds the
 * row's content and receives the view and every callback unchanged, including onRevisit.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView

/** 按顺序列出全部设置步骤；可回访的步骤点击后回到该步。 */
@Composable
internal fun ColumnScope.PhoneSetupStepsContent(
    view: SetupView,
    onRevisit: (SetupStep) -> Unit,
    canRevisit: Boolean,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onDiagnostics: () -> Unit,
    onConnectPort: (Int) -> Unit,
    scanning: Boolean,
) {
    for (step in SetupStep.entries) {
        // getValue throws when marks has no entry for a step, so the view must map every step.
        val mark = view.marks.getValue(step)
        val current = step == view.current
        val first = step.ordinal == 0
        // A row gets a click handler only when revisitable allows it; otherwise onClick is null.
        val onClick: (() -> Unit)? = if (revisitable(canRevisit, view, step)) {
            // The lambda is remembered with onRevisit and step as keys, so the same instance
            // survives recompositions until either of them changes.
            remember(onRevisit, step) { { onRevisit(step) } }
        } else {
            null
        }
        StepRow(step, mark, current, first, onClick) {
            StepBody(
                step,
                view,
                onStepAction,
                onFailureFix,
                onAllowNotifications,
                onOpenPairingChannel,
                headsUpLowered,
                onOpenHeadsUp,
                onConfirmStep,
                onSubmit,
                onAppInfo,
                onSkipAccessibility,
                onRevisit,
                onDiagnostics,
                onConnectPort,
                scanning,
            )
        }
    }
}
