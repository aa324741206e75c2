package com.pelberio.mika.models

import android.app.Application
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelRole
import java.net.InetAddress
import java.net.ServerSocket
import com.pelberio.mika.settings.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.modelserver.ModelServer

/** Providers, roles and usage through the real store and client against the model-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProviderStoreTest {
    private val server = ModelServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @After fun close() = server.close()

    @Test fun addListPickSurvivesRestartAndCountsUsage() = runBlocking {
        val usage = UsageCounter(app)
        val store = ProviderStore(app, usage)
        val provider = store.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl + "/", server.apiKey)
        assertEquals(server.models, store.providers.value.single().models.map { it.id })
        store.pick(ModelRole.Main, provider.id, "stand-in-chat")
        store.pick(ModelRole.Vision, provider.id, "stand-in-vision")

        // A new store over the same preferences is the app after a restart.
        val restarted = ProviderStore(app, usage)
        assertEquals("stand-in-chat", restarted.configFor(ModelRole.Main)!!.model)
        assertEquals("stand-in-vision", restarted.configFor(ModelRole.Vision)!!.model)
        val reply = restarted.modelFor(ModelRole.Main)!!.complete("", listOf(Message.user("count me")))
        assertEquals("You said: count me", reply.text)
        val counted = usage.byProvider.value.getValue(provider.id)
        assertEquals(1L, counted.requests)
        assertTrue(counted.inputTokens > 0)

        restarted.removeProvider(provider.id)
        assertNull(restarted.configFor(ModelRole.Main))
    }

    @Test fun badKeyAndUnreachableUrlAreProviderErrors() = runBlocking {
        val store = ProviderStore(app)
        val bad = runCatching { store.addProvider("", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, "sk-wrong") }.exceptionOrNull()
        assertTrue(bad is ModelError.Unauthorized)
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val down = runCatching { store.addProvider("", ProviderConfig.Kind.OpenAiCompat, "http://127.0.0.1:$port/v1", "k") }.exceptionOrNull()
        assertTrue(down is ModelError.Network)
        assertTrue(store.providers.value.isEmpty())
    }
}
