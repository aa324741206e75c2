package com.pelberio.mika.about

/** One published release of the app, as [Releases] reads it. */
data class ReleaseInfo(
    /** Normalized version, e.g. "3.2.9". */
    val version: String,
    val name: String,
    val notes: String,
    /** Publication date, yyyy-MM-dd. */
    val date: String?,
    /** The release's web page. */
    val pageUrl: String,
    val apkUrl: String?,
    val apkSize: Long? = null,
    /** The APK's digest as the release lists it, e.g. "sha256:…". */
    val apkDigest: String? = null,
)

/** Version strings: tags like "v3.2.9" and the running "3.2.8". */
object AppVersion {
    /** Drops a leading "v"/"V" and surrounding blanks: "v3.2.9" → "3.2.9". */
    fun normalize(tag: String): String = tag.trim().removePrefix("v").removePrefix("V").trim()

    /**
     * True when [candidate] is a later version than [current], comparing dot-separated numbers;
     * a missing part counts as 0 and anything after a "-" (a pre-release) ranks below the release.
     */
    fun isNewer(candidate: String, current: String): Boolean = compare(normalize(candidate), normalize(current)) > 0

    private fun compare(a: String, b: String): Int {
        val pa = parts(a)
        val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        // Same numbers: a release beats its pre-release ("3.3.0" > "3.3.0-beta1").
        val preA = a.contains('-')
        val preB = b.contains('-')
        return when {
            preA == preB -> 0
            preA -> -1
            else -> 1
        }
    }

    private fun parts(v: String): List<Int> =
        v.substringBefore('-').substringBefore('+').split('.').map { p -> p.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}

/** Where the last manual check stands. */
enum class CheckStatus { Idle, Checking, Done, Failed }

/** What the about screen, the drawer dot and the settings row show about updates. */
data class UpdateState(
    /** False when no release channel is configured; nothing is checked then. */
    val enabled: Boolean,
    /** The newest release seen, newer or not. */
    val latest: ReleaseInfo? = null,
    /** [latest] when it is newer than the running version. */
    val available: ReleaseInfo? = null,
    val status: CheckStatus = CheckStatus.Idle,
    /** Manual checks done in this process, so the screen can tell a fresh answer. */
    val manualRounds: Int = 0,
)

/** How often the automatic check may go to the network. */
object UpdateSchedule {
    /** At most one automatic check per this interval. */
    const val INTERVAL_MS = 24L * 60 * 60 * 1000

    /** Whether an automatic check is due, given the last attempt; a clock set back counts as due. */
    fun due(lastAttempt: Long?, now: Long): Boolean =
        lastAttempt == null || now < lastAttempt || now - lastAttempt >= INTERVAL_MS
}
