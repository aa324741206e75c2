package com.pelberio.mika.core.cap.sandbox

/** State of the agent's file sandbox. */
sealed interface SandboxStatus {
    /** This phone cannot host the sandbox. */
    data object Unsupported : SandboxStatus

    /** Not set up yet. */
    data object NotPrepared : SandboxStatus

    /** Being set up. */
    data object Installing : SandboxStatus

    /** Ready at [path]. */
    data class Ready(val path: String) : SandboxStatus

    /** Setting up failed. */
    data class Broken(val reason: String) : SandboxStatus
}
