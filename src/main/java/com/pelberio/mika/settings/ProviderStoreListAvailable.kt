/*
 * Exposes the companion's listAvailable as an internal extension, passing kind, base URL, key and
 * headers through unchanged.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.settings.ProviderConfig.Kind

internal suspend fun ProviderStore.Companion.listAvailableFrom(
    kind: Kind,
    baseUrl: String,
    apiKey: String,
    headers: Map<String, String>,
): ModelListResult = listAvailable(kind, baseUrl, apiKey, headers)
