package com.pelberio.mika.core.remote

/** Identifies a steer: the task it was sent to and the message that carries it. */
data class RemoteSteerReceipt(val taskId: String, val messageId: String)
