package com.pelberio.mika.core.remote

/** A steer message sent to a remote task, with its state. */
data class RemoteSteer(val messageId: String, val state: String)
