package com.pelberio.mika.core.record

/** Masks secrets before text leaves the phone or lands in a record: keys, tokens, long numbers, e-mails. */
object Redactor {
    private val patterns = listOf(
        // API keys and bearer tokens.
        Regex("""(?i)\b(sk|pk|rk|ghp|xox[abp])[-_][A-Za-z0-9_\-]{12,}"""),
        Regex("""(?i)(bearer\s+)[A-Za-z0-9._\-]{12,}"""),
        // Card, account and phone numbers: 11 or more digits, spaces or dashes allowed inside.
        Regex("""\b\d(?:[ -]?\d){10,}\b"""),
        Regex("""[\w.+-]+@[\w-]+\.[\w.]+"""),
    )

    /** [text] with each secret replaced by a mask. */
    fun text(text: String): String = patterns.fold(text) { acc, re ->
        re.replace(acc) { m -> if (m.groupValues.getOrNull(1)?.lowercase()?.startsWith("bearer") == true) m.groupValues[1] + MASK else MASK }
    }

    private const val MASK = "[hidden]"
}
