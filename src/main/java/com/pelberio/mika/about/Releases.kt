package com.pelberio.mika.about

import com.pelberio.mika.settings.KelvinWire
import kotlinx.serialization.json.*
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Turns release JSON into a [ReleaseInfo]. Unknown keys are ignored; only the fields
 * Mika uses are read.
 */
object Releases {

    private val json = Json { ignoreUnknownKeys = true }

    /** Parses a relay release manifest; only the known relay origins are accepted. */
    internal fun fromKelvin(text: String, relay: String): ReleaseInfo {
        val origin = KelvinWire.origin(relay)
        require(origin in setOf("https://relay-one.example:6868", "https://relay-two.example"))
        val mika = json.parseToJsonElement(text).jsonObject["platforms"]?.jsonObject
            ?.get("kira")?.jsonObject ?: error("missing Kira channel")
        require(str(mika, "product") == "kira") { "not a Kira release" }
        val version = str(mika, "version") ?: error("missing version")
        // Exactly three dot-separated digit groups: "1.2.3" passes, while "1.2" or "v1.2.3" throw.
        require(version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+""")))
        val apkUrl = str(mika, "url") ?: error("missing apk")
        requireKelvinApkUrl(apkUrl, origin)
        return ReleaseInfo(
            version = version,
            name = "Kira $version",
            notes = "",
            date = null,
            pageUrl = origin,
            apkUrl = apkUrl,
        )
    }

    internal fun requireKelvinApkUrl(url: String, relay: String? = null) {
        val parsed = url.toHttpUrl()
        // The URL must carry no credentials, query or fragment.
        require(parsed.username.isEmpty() && parsed.password.isEmpty())
        require(parsed.query == null && parsed.fragment == null)
        require(listOf("https://relay-one.example:6868", "https://relay-two.example")
            .map { it.toHttpUrl() }
            .any { it.scheme == parsed.scheme && it.host == parsed.host && it.port == parsed.port })
        relay?.let {
            val expected = it.toHttpUrl()
            // With a relay given, the APK must be on that same relay's scheme, host and port, not
            // merely on any allowed relay.
            require(parsed.scheme == expected.scheme && parsed.host == expected.host && parsed.port == expected.port)
        }
        // The whole encoded path must match, so a prefix or extra segments fail; e.g.
        // "/download/kira-1.2.3.apk" passes.
        require(Regex("""/download/kira-[A-Za-z0-9._-]+\.apk""", RegexOption.IGNORE_CASE).matches(parsed.encodedPath))
    }

    /** Android ABI id → the APK filename suffix. */
    private val ABI_APK_SUFFIX = mapOf("arm64-v8a" to "arm64")

    /**
     * Parses a GitHub release. The APK asset is the first one whose name ends in
     * `-<suffix>.apk` for one of the device's ABIs, in order; otherwise the first APK
     * without any known ABI suffix.
     */
    fun fromGitHub(text: String, deviceAbis: List<String> = emptyList()): ReleaseInfo {
        val root = json.parseToJsonElement(text).jsonObject
        val tag = str(root, "tag_name") ?: error("no tag_name")
        val rawNotes = str(root, "body").orEmpty()
        // A missing or non-array assets value gives no APK rather than an error.
        val apk = root["assets"]
            ?.let { runCatching { it.jsonArray }.getOrNull() }
            ?.map { it.jsonObject }
            ?.let { pickApk(it, deviceAbis) }

        val version = AppVersion.normalize(tag)
        // A blank release name falls back to the version.
        val name = str(root, "name")?.takeIf { it.isNotBlank() } ?: version
        val notes = rawNotes.trim()
        // published_at is ISO-8601; the first 10 chars are the calendar date.
        val date = str(root, "published_at")?.take(10)?.takeIf { it.length == 10 }

        return ReleaseInfo(
            version = version,
            name = name,
            notes = notes,
            date = date,
            pageUrl = str(root, "html_url") ?: "https://git.example/example-dev/Mika/releases/tag/$tag",
            apkUrl = apk?.let { str(it, "browser_download_url") },
            apkSize = apk?.let { strOrNumber(it, "size")?.toLongOrNull() },
            apkDigest = apk?.let { str(it, "digest") },
        )
    }

    private fun pickApk(assets: List<JsonObject>, deviceAbis: List<String>): JsonObject? {
        val apks = assets.filter { str(it, "name")?.endsWith(".apk", ignoreCase = true) == true }

        // 1. First preference: an APK whose suffix matches one of the device's
        //    primary ABIs.
        for (abi in deviceAbis) {
            // ABIs with no known suffix are skipped.
            val suffix = ABI_APK_SUFFIX[abi] ?: continue
            // The first device ABI, in the device's order, that has a matching APK wins; if it has
            // none, the loop moves on to the next ABI.
            return apks.pickApkNamed(suffix) ?: continue
        }
        // 2. Second preference: an APK with no -<abi-suffix>.apk suffix at all.
        return apks.firstOrNull { asset ->
            ABI_APK_SUFFIX.values.none { suffix ->
                str(asset, "name")!!.endsWith("-$suffix.apk", ignoreCase = true)
            }
        }
    }

    private fun List<JsonObject>.pickApkNamed(suffix: String): JsonObject? =
        firstOrNull { str(it, "name")!!.endsWith("-$suffix.apk", ignoreCase = true) }

    /** Serialise to a closed schema (not the raw API) that [fromJson] reads back. */
    fun toJson(r: ReleaseInfo): JsonObject = buildJsonObject {
        put("version", r.version)
        put("name", r.name)
        put("notes", r.notes)
        // Absent optional fields are left out rather than written as null, and fromJson reads them
        // back as null.
        r.date?.let { put("date", it) }
        put("pageUrl", r.pageUrl)
        r.apkUrl?.let { put("apkUrl", it) }
        r.apkSize?.let { put("apkSize", it) }
        r.apkDigest?.let { put("apkDigest", it) }
    }

    /**
     * A missing version makes the !! throw, so an unreadable object yields null instead of an
     * exception.
     */
    fun fromJson(o: JsonObject): ReleaseInfo? = runCatching {
        ReleaseInfo(
            version = str(o, "version")!!,
            name = str(o, "name") ?: str(o, "version")!!,
            notes = str(o, "notes").orEmpty(),
            date = str(o, "date"),
            pageUrl = str(o, "pageUrl") ?: "https://git.example/example-dev/Mika/releases",
            apkUrl = str(o, "apkUrl"),
            apkSize = strOrNumber(o, "apkSize")?.toLongOrNull(),
            apkDigest = str(o, "apkDigest"),
        )
    }.getOrNull()

    /** A JSON string node, or null for numbers / nested objects / missing. */
    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** A string OR number node rendered as its raw text, or null. */
    private fun strOrNumber(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.content
}
