package com.pelberio.mika.task

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.settings.Provider

/**
 * Appends a hint to retest the [untested] provider to a failure caused by the
 * model; any other end state is returned unchanged.
 */
object RetestHint {
    /**
     * Only a Model failure with a known provider gets the hint, on a new line, built from the
     * provider's name.
     */
    fun apply(
        end:     TaskState,
        untested: Provider?,
        hint:    (String) -> String,
    ): TaskState = when {
        end !is TaskState.Failed  -> end
        end.kind != FailKind.Model -> end
        untested == null          -> end
        else -> end.copy(reason = end.reason + "\n" + hint(untested.name))
    }
}
