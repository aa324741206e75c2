package com.pelberio.mika.core.gate

import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.uistate.ScreenSnapshot

/** A purchase the user is asked to approve: what, from whom, how much, in which app. */
data class ConfirmationRequest(
    val action: IrrevAction,
    val target: String,
    val content: String,
    val amount: String?,
    val app: String,
)

/**
 * Whether the request's target can be seen on [snapshot]: an element's name contains it, or it
 * contains an element's name (a shop name shown shorter than typed), ignoring case and spaces.
 */
fun confirmationTargetVisible(request: ConfirmationRequest, snapshot: ScreenSnapshot): Boolean {
    val target = request.target.squash()
    if (target.isEmpty()) return false
    return snapshot.elements.map { it.name.squash() }.any { name ->
        name.isNotEmpty() && (target in name || (name.length >= 2 && name in target))
    }
}

private fun String.squash() = filterNot { it.isWhitespace() }.lowercase()
