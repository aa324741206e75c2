/*
 * Tests KelvinAccountStore against a local KelvinRelay: consent-gated sign-in, the session saved
 * encrypted with KeystoreKeyCipher, restore on a new store, and sign-out that deletes the file. It
 * also tests ProviderStore built on that account: sign-in adds the account's catalog as a provider
 * and picks it for the Main role. The test then checks that a chat after the relay expires its
 * tokens gets through with one refresh, and that sign-out removes the provider again.
 * AndroidKeyStoreStandIn is installed before any store is made, and each new store reads the same
 * settings directory.
 */
package com.pelberio.mika.models

import android.app.Application
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelRole
import java.io.File
import kotlinx.coroutines.flow.first
import com.pelberio.mika.settings.*
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.kelvin.KelvinRelay
import stubs.keystore.AndroidKeyStoreStandIn

/** Sign-in, the catalog as a provider, and chats through KelvinChatModel against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class KelvinAccountTest {
    private val relay = KelvinRelay()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before fun setUp() {
        // Installed before any store is built, since KeystoreKeyCipher is created inside store().
        AndroidKeyStoreStandIn.install()
        dir = File(app.filesDir, "settings")
    }

    @After fun close() = relay.close()

    /**
     * Every call builds a new store over the same directory, so a second call acts as the app
     * after a restart; autoRefresh is off so the test alone drives token use.
     */
    private fun store() = KelvinAccountStore(dir, KeystoreKeyCipher("test-account"), autoRefresh = false)

    @Test fun signInRestoreAndSignOut() = runBlocking {
        val account = store()
        // Sign-in without consent throws IllegalArgumentException.
        assertTrue(runCatching { account.login(relay.url, "ann", relay.password, consent = false) }.exceptionOrNull() is IllegalArgumentException)
        // The username is padded with spaces and is read back trimmed as "ann".
        account.login(relay.url, " ann ", relay.password, consent = true)
        val state = account.state.value
        assertTrue(state.signedIn)
        assertEquals("ann", state.username)
        assertEquals(relay.credits, state.credits!!, 0.0)
        assertEquals(relay.models, state.catalog!!.models.map { it.id })
        assertEquals("deepseek-v4.1-flash", state.catalog!!.defaultModel)
        val saved = File(dir, "kelvin-account.enc").readText()
        // The saved file does not contain the session token as plain text.
        assertFalse(saved.contains(account.session()!!.token))

        // The next start restores the encrypted session.
        val restored = store()
        assertTrue(restored.state.value.signedIn)
        assertEquals(account.session()!!.token, restored.session()!!.token)
        restored.signOut()
        assertFalse(restored.state.value.signedIn)
        // Sign-out deletes the saved file, so a further store starts signed out.
        assertFalse(File(dir, "kelvin-account.enc").exists())
        assertFalse(store().state.value.signedIn)
    }

    @Test fun catalogIsAProviderAndChatsRenewOn401() = runBlocking {
        val account = store()
        // Given the account, the provider store follows its sign-in and sign-out.
        val providers = ProviderStore(app, UsageCounter(app), account)
        account.login(relay.url, "ann", relay.password, consent = true)
        // The provider id is derived from the relay URL and the username.
        val id = ProviderStore.kelvinProviderId(relay.url, "ann")
        // The Main role is filled after sign-in without waiting for it, so the test waits for the
        // role flow.
        withTimeout(5_000) { providers.roles.first { it.main != null } }
        assertEquals(id, providers.configFor(ModelRole.Main)!!.providerId)
        assertEquals("deepseek-v4.1-flash", providers.configFor(ModelRole.Main)!!.model)
        assertEquals(relay.models, providers.provider(id)!!.models.map { it.id })

        // After the tokens expire, the chat still succeeds; the relay counts one token refresh and
        // one chat.
        relay.expireTokens()
        val reply = providers.modelFor(ModelRole.Main)!!.complete("", listOf(Message.user("hi relay")))
        assertEquals("You said: hi relay", reply.text)
        assertEquals(1, relay.refreshes.get())
        assertEquals(1, relay.chats.get())

        account.signOut()
        // Sign-out empties the provider list and clears the Main role.
        withTimeout(5_000) { providers.providers.first { it.isEmpty() } }
        assertNull(providers.configFor(ModelRole.Main))
    }
}
