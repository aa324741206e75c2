// STAND-IN: replaces the release server the update check asks (GitHub's "latest release" API,
// /repos/<owner>/<repo>/releases/latest) for tests and the start runner. It builds the release JSON
// from the version it is told is the latest, and can be made to fail.
package stubs.release

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/**
 * A release server on 127.0.0.1 with an ephemeral port. [latest] is the newest version it
 * publishes (as tag "v<latest>"); while [failing] is set it answers 503.
 */
class ReleaseServer(@Volatile var latest: String) : AutoCloseable {
    private val server = MockWebServer()

    /** While true, every request fails with 503. */
    @Volatile var failing = false

    /** How many release requests arrived. */
    val requests = AtomicInteger()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The URL the app's `release_api` setting takes. */
    val releaseApi: String get() = server.url("/repos/example-dev/Mika/releases/latest").toString()

    override fun close() = server.close()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val match = Regex("/repos/([^/]+)/([^/]+)/releases/latest").matchEntire(path)
            ?: return MockResponse.Builder().code(404).body("{\"message\":\"Not Found\"}").build()
        requests.incrementAndGet()
        if (failing) return MockResponse.Builder().code(503).body("{\"message\":\"unavailable\"}").build()
        val (owner, repo) = match.destructured
        val version = latest
        val base = server.url("/$owner/$repo").toString()
        val json = buildJsonObject {
            put("tag_name", "v$version")
            put("name", "Mika $version")
            put("body", "Changes in $version.")
            put("published_at", "2026-12-01T10:00:00Z")
            put("html_url", "$base/releases/tag/v$version")
            putJsonArray("assets") {
                for (suffix in listOf("", "-arm64")) {
                    val name = "mika-$version$suffix.apk"
                    addJsonObject {
                        put("name", name)
                        put("browser_download_url", "$base/releases/download/v$version/$name")
                        put("size", 1_000_000 + name.length)
                    }
                }
            }
        }
        return MockResponse.Builder().code(200).setHeader("Content-Type", "application/json").body(json.toString()).build()
    }
}
