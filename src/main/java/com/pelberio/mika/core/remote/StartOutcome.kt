package com.pelberio.mika.core.remote

/** What starting an agent reported. */
sealed interface StartOutcome {
    /** Accepted. */
    data class Started(val task: RemoteTask) : StartOutcome

    /** Refused; [message] says why. */
    data class Refused(val message: String) : StartOutcome
}
