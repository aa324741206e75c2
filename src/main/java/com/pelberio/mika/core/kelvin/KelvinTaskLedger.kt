/*
 * Ledger of task claims and keyed operations. Each task id maps to an owner, a fingerprint and an
 * optional conversation. Each operation key keeps a fingerprint and a response.
 */
package com.pelberio.mika.core.kelvin

interface KelvinTaskLedger {
    data class Claim(
        val owner: String,
        val fingerprint: String,
        val conversation: String?,
    )

    /**
     * `response` may be null, although `finishOperation` only accepts a non-null string.
     */
    data class Receipt(val fingerprint: String, val response: String?)

    fun taskIds(owner: String): List<String>

    fun reserve(id: String, owner: String, fingerprint: String)

    fun ownsConversation(owner: String, conversation: String): Boolean

    fun conversation(id: String, conversation: String)

    /**
     * Returns null for an unknown id.
     */
    fun task(id: String): Claim?

    fun reserveOperation(key: String, fingerprint: String)

    fun finishOperation(key: String, response: String)

    fun operation(key: String): Receipt?
}
