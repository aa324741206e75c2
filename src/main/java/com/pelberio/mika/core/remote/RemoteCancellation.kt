package com.pelberio.mika.core.remote

/**
 * What [RemoteTaskService.cancel] did: [accepted] is false when nothing was cancelled, and
 * [status] carries the finished task's status in that case.
 */
data class RemoteCancellation(
    val id: String,
    val accepted: Boolean,
    val status: String? = null,
)
