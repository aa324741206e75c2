/*
 * Turns a model's request for the user's approval of a money-spending action into a confirmation
 * outcome, or into a structured refusal. The tool description is rebuilt per context so that the
 * "app" argument lists the target note for each focused surface. Execution checks the surface,
 * parses the action, and handles payments before anything else by recording them on the context
 * and asking for takeover. Other actions need an amount with a digit. Orders shown on the named
 * app's screen must also have a target that is visible there before Outcome.Confirm is returned.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.gate.confirmationTargetVisible
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.CONFIRM_ACTIONS
import com.pelberio.mika.core.tool.HINT_PAYMENT_TAKEOVER
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.capField
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.confirmTarget
import com.pelberio.mika.core.uistate.focus
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object RequestConfirmation : SurfaceAware {
    override val verb = Verb.RequestConfirmation
    override val label = "请你同意"
    override val risk = Risk.Read
    override val def = ToolDef(
        "request_confirmation",
        Prompts.tool("request_confirmation"),
        mapOf(
            "action" to str("Kind of action that spends the money (order for placing an order or booking).", CONFIRM_ACTIONS),
            // 当前屏可见性会校验这里；摘要不能编造或替换目标
            "target" to str("The actual shop, seller, service or product the user selected, copied exactly as visible on the current screen. Do not add brand names or qualifiers not shown. If it cannot be verified, ask the user to take over; never substitute another item. At most 200 characters."),
            "content" to str("What is bought: item, spec, quantity. At most 200 characters."),
            "amount" to str("Amount and currency the user will pay, as shown on screen."),
            "app" to str(APP_NOTE),
        ),
        listOf("action", "target", "content", "amount", "app"),
    )

    /**
     * With a single surface its targetNote is used as is; with surfaces "a" and "b" the note reads
     * "on the a screen, X; on the b screen, Y".
     */
    override fun def(ctx: ToolContext): ToolDef = super.def(ctx).let { d ->
        val targets = ctx.focus.surfaces
            .let { s -> if (s.size == 1) s.single().targetNote
                        else s.joinToString("; ") { "on the ${it.id} screen, ${it.targetNote}" } }
        ToolDef(d.name, d.description, d.props + ("app" to str("$APP_NOTE: $targets.")), d.required)
    }

    private const val APP_NOTE = "Where the action happens, as on screen now"

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        checkSurface(a, ctx)
        // The trimmed text must equal an IrrevAction name exactly; any other value throws ArgError
        // listing CONFIRM_ACTIONS.
        val action = a.str("action")!!.trim().let { t ->
            IrrevAction.entries.firstOrNull { it.name == t }
                ?: throw ArgError("action", "must be one of ${CONFIRM_ACTIONS.joinToString("|")}")
        }
        // Payments are not confirmed here: the request is recorded and the user is asked to take over.
        if (action == IrrevAction.pay) {
            // The pay branch skips the amount check and confirmTarget, so app keeps the raw
            // trimmed text and amount may be null.
            val request = ConfirmationRequest(
                action = action,
                target = capField(a.str("target", max = 10_000)!!),
                content = capField(a.str("content", max = 10_000)!!),
                amount = a.str("amount", max = 10_000)?.let(::capField),
                app = a.str("app")!!.trim(),
            )
            // The refused request is kept on the context so the takeover flow can see what the
            // model tried to pay for.
            ctx.refusedPay = request
            return fail(
                "payment_requires_takeover",
                HINT_PAYMENT_TAKEOVER,
            )
        }
        // The amount must contain at least one digit
        if (a.str("amount")?.any { it.isDigit() } != true) throw ArgError("amount",
            "required: the total the user will pay, as shown on screen." +
                " An action that spends no money needs no approval: do it directly")
        // The resolved card serves as the request's app and is compared with the screen's package
        // name below.
        val card = confirmTarget(ctx, a.str("app")!!.trim())
        val request = ConfirmationRequest(
            action = action,
            target = capField(a.str("target", max = 10_000)!!),
            content = capField(a.str("content", max = 10_000)!!),
            amount = a.str("amount", max = 10_000)?.let(::capField),
            app = card,
        )
        // The current session snapshot is preferred, with the last recorded one as a fallback;
        // both may be null, which skips the visibility check.
        val snapshot = ctx.session.peek() ?: ctx.lastSnapshot
        val screenApp = snapshot?.packageName

        // For an order on the named app's screen with readable names, the declared target must be visible.
        if (action == IrrevAction.order && snapshot != null && snapshot.packageName == card) {
            val screenNames = snapshot.elements.filter { it.name.isNotBlank() }.map { it.name }
            // If no element has a non-blank name there is nothing to match against, so the check
            // is skipped.
            if (screenNames.any()) {
                if (!confirmationTargetVisible(request, snapshot)) {
                    // The reply is a recoverable error that does not count as a failure, and it
                    // carries no Outcome, so no confirmation dialog appears.
                    return ToolExecution(buildJsonObject {
                        put("ok", false)
                        put("error", "confirmation_target_not_visible")
                        put("message", "No confirmation was shown and no action was taken: the declared shop or product is not visible on the current screen. Observe the current screen, use the exact visible name only if it is the same item or shop the user selected, and include the actual item, quantity, total and action in the confirmation. Never invent or substitute a target. If you cannot verify it, ask the user to take over.")
                        put("recoverable", true)
                        put("counts_as_failure", false)
                    })
                }
            }
        }

        // The screen's package is passed along with the request, and it may differ from the app
        // named in the request when the fallback snapshot is from elsewhere.
        return ToolExecution(
            okObj { put("asked", true) },
            outcome = Outcome.Confirm(request, screenApp),
        )
    }
}
