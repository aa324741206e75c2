package com.pelberio.mika.core.cap.web

/**
 * A web page attached to a goal. The goal text carries it as a marker line
 * (`[Attached page: title | url]`), so the model sees the page while titles show only the
 * user's words.
 */
object AttachedPage {
    private const val PREFIX = "[Attached page: "

    /** [text] without its attached-page marker lines. */
    fun words(text: String): String =
        text.lineSequence().filterNot { it.startsWith(PREFIX) }.joinToString("\n")
}
