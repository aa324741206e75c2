package com.pelberio.mika.about

import okhttp3.HttpUrl.Companion.toHttpUrl

/** The project's web links. */
object MikaLinks {
    /** The project's issue tracker; the same project the release pages belong to. */
    const val ISSUES = "https://git.example/example-dev/Mika/issues/new"

    /** The device and build facts a feedback report starts with; nothing personal. */
    data class Device(
        val manufacturer: String,
        val model: String,
        val release: String,
        val sdkInt: Int,
        val appVersion: String,
        val buildCommit: String,
    )

    /** A new-issue link whose body is prefilled with [device]'s facts. */
    fun issueUrl(device: Device): String {
        val body = buildString {
            appendLine("**What happened**")
            appendLine()
            appendLine()
            appendLine("**Device**")
            appendLine("- Phone: ${device.manufacturer} ${device.model}")
            appendLine("- Android: ${device.release} (API ${device.sdkInt})")
            appendLine("- Mika: ${device.appVersion} (${device.buildCommit})")
        }
        return ISSUES.toHttpUrl().newBuilder().addQueryParameter("body", body).build().toString()
    }
}
