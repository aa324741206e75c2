package com.pelberio.mika.core.remote

/**
 * The outcome of [RemoteTaskService.wait]: the task as of the moment waiting stopped, and whether its
 * status changed — so the tool can tell a change apart from running out the clock.
 */
data class RemoteWait(val task: RemoteTask, val changed: Boolean)
