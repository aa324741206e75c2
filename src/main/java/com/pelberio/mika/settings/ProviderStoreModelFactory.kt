/*
 * Forwards config, optional model id, optional endpoint and client setup unchanged to buildModel
 * and returns its ChatModel.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelEndpoint

internal fun ProviderStore.buildModelFrom(
    config: ProviderConfig,
    modelId: String?,
    endpoint: ModelEndpoint?,
    clientSetup: ClientSetup,
): ChatModel = buildModel(config, modelId, endpoint, clientSetup)
