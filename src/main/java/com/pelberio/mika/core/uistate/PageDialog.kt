package com.pelberio.mika.core.uistate

/**
 * A JavaScript dialog a browser page opened and waits on. [kind] is "alert", "confirm", "prompt"
 * or "beforeunload"; [defaultText] is the prompt's preset answer.
 */
data class PageDialog(
    val kind: String,
    val message: String,
    val defaultText: String? = null,
)
