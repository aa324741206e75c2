package com.pelberio.mika.settings

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Lyssna på KelvinAccountStore och synka dess providerrad vid ändring.
 *
 * Flow<Triple<...>>.distinctUntilChanged jämför med equality — triplet byter
 * värde vid inlogg/utloggning, relay/användarbyte eller ändrad katalog.
 */
internal suspend fun ProviderStore.observeAccount(account: KelvinAccountStore) {
    // relayUrl and username are joined with "|", so a change in either triggers a re-sync. The
    // collector reads the current state value rather than the triple, so it syncs the latest full
    // state.
    account.state
        .map { Triple(it.signedIn, it.relayUrl + "|" + it.username, it.catalog) }
        .distinctUntilChanged()
        .collect { syncKelvin(account.state.value) }
}
