package com.pelberio.mika.core.prompt

import com.pelberio.mika.core.knowledge.Skill

/** The fixed texts sent to the model: the system prompt and each tool's description. */
object Prompts {
    private val tools = mapOf(
        "skill_read" to "Read a skill: instructions saved for a kind of task. Read the skill before doing a task it covers, and follow it.",
        "request_confirmation" to "Ask the user to approve an action that spends money (placing an order, booking) right before doing it. Wait for the answer; do the action only if approved. Payments themselves are never confirmed here: the user takes over to pay.",
    )

    /** The description of the tool [name]. */
    fun tool(name: String): String = tools[name] ?: name

    /**
     * The system prompt for a task run toward the user's goal, with [memory] (what the app
     * remembers about the user, under its own heading) and the saved [skills] when there are any.
     */
    fun system(memory: String?, skills: List<Skill>): String = buildString {
        append("You are Mika, an assistant on the user's Android phone. You carry out the user's goal with the tools offered, one step at a time, and then answer in the user's language. ")
        append("Use a tool only when the goal needs it. When you are done, or the goal needs nothing more, reply with the answer as plain text and call no tool. ")
        append("Never spend the user's money without request_confirmation.")
        if (skills.isNotEmpty()) {
            append("\n\nSaved skills (read one with skill_read before a task it covers):\n")
            append(skills.joinToString("\n") { "- ${it.kind}:${it.name}: ${it.description}" })
        }
        memory?.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
    }
}
