/*
 * Refuses a task's claim when the askId differs from the expected one, or matches the last claim's
 * askId or state object.
 */
package com.pelberio.mika.task

/**
 * 每个 task 记住最近一次领取时的状态对象与 askId;
 * 状态对象或 askId 与上次相同时拒绝再次领取。
 */
class RemoteQuestionClaims {
    private data class Claim(
        val state: Any,
        val askId: String,
    )

    private val claims = HashMap<String, Claim>()

    @Synchronized
    fun claim(
        task: String,
        state: Any,
        askId: String,
        expectedAskId: String? = null,
    ): Boolean {
        if (expectedAskId != null && expectedAskId != askId) return false
        val claim = claims[task]
        /**
         * State is compared by reference, so an equal but newly built object still passes.
         */
        if (claim?.state === state || claim?.askId == askId) return false
        claims[task] = Claim(state, askId)
        return true
    }

    @Synchronized
    fun forget(task: String) {
        claims.remove(task)
    }
}
