package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.general.RequestConfirmation
import com.pelberio.mika.core.general.SkillRead
import com.pelberio.mika.core.tool.AgentTool

/** Every built-in tool, in the order they are offered to the model. */
fun knownTools(): List<AgentTool> = listOf(SkillRead, RequestConfirmation)
