package com.pelberio.mika.core.agent

/**
 * A goal that quotes an earlier message: the quote goes first between markers, then what the user
 * typed. The model sees both; titles and lists show only the typed words.
 */
object QuoteMessage {
    private const val START = "<quote>"
    private const val END = "</quote>"

    /** [text] without its quote. */
    fun words(text: String): String {
        val end = text.indexOf(END)
        if (!text.startsWith(START) || end < 0) return text
        return text.substring(end + END.length).trimStart('\n')
    }
}
