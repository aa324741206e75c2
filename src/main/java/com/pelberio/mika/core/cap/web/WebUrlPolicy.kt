package com.pelberio.mika.core.cap.web

import java.net.URI

/** What the browser may open: only http(s) addresses with a host; everything else is refused. */
object WebUrlPolicy {
    /** The verdict on one address. */
    enum class Verdict { Ok, Invalid, Refused }

    // Schemes that reach into the phone or run code rather than fetch a web page.
    private val refusedSchemes = setOf("file", "content", "javascript", "intent", "data", "about", "chrome")
    private val bareHost = Regex("^([a-z0-9-]+\\.)+[a-z]{2,}(:\\d+)?(/.*)?$", RegexOption.IGNORE_CASE)
    private val ipHost = Regex("^(\\d{1,3}\\.){3}\\d{1,3}(:\\d+)?(/.*)?$")

    /** The lower-case host of an http(s) [url], or null. */
    fun host(url: String): String? = runCatching { URI(url.trim()) }.getOrNull()
        ?.takeIf { it.scheme?.lowercase() in setOf("http", "https") }
        ?.host?.lowercase()?.takeIf { it.isNotEmpty() }

    /** Whether [url] may be opened. */
    fun check(url: String): Verdict {
        val scheme = url.trim().substringBefore(':', "").lowercase()
        if (scheme in refusedSchemes) return Verdict.Refused
        if (scheme != "http" && scheme != "https") return Verdict.Invalid
        return if (host(url) != null) Verdict.Ok else Verdict.Invalid
    }

    /**
     * The address typed [input] means, or null when it reads as words to search for: a full
     * address as it is, a bare host like `example.com/path` with https added.
     */
    fun addressOf(input: String): String? {
        val text = input.trim()
        if (text.isEmpty() || text.any { it.isWhitespace() }) return null
        if (Regex("^[a-z][a-z0-9+.-]*://", RegexOption.IGNORE_CASE).containsMatchIn(text)) return text
        val scheme = text.substringBefore(':', "").lowercase()
        if (scheme in refusedSchemes) return text
        if (text.startsWith("localhost", ignoreCase = true)) return "http://$text"
        if (ipHost.matches(text)) return "http://$text"
        return if (bareHost.matches(text)) "https://$text" else null
    }
}
