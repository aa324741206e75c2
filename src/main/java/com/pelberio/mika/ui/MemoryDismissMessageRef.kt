/*
 * Wraps a view model so invoking it dismisses the current message.
 */
package com.pelberio.mika.ui

private class MemoryDismissMessageRef(
    private val receiver: MemoryViewModel,
) : Function0<Unit> {
    override fun invoke() = receiver.dismissMessage()
}
