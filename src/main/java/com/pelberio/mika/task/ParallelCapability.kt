package com.pelberio.mika.task

/**
 * How many tasks this phone can run side by side, and why fewer than asked when so.
 * [reason] is null when [max] is what the user chose.
 */
data class ParallelCapability(val max: Int, val reason: String? = null) {
    companion object {
        /** Android older than 11 cannot run apps on a second (virtual) display. */
        const val OLD_ANDROID = "old_android"

        /** A low-memory phone runs one task at a time. */
        const val LOW_RAM = "low_ram"

        /** Creating a second display failed on this phone. */
        const val SECOND_DISPLAY_FAILED = "second_display_failed"

        /** The limit for [sdkInt], [lowRam], the user's [requested] count and a past display failure. */
        fun detect(sdkInt: Int, lowRam: Boolean, requested: Int, secondDisplayFailed: Boolean): ParallelCapability =
            when {
                sdkInt < 30 -> ParallelCapability(1, OLD_ANDROID)
                lowRam -> ParallelCapability(1, LOW_RAM)
                secondDisplayFailed -> ParallelCapability(1, SECOND_DISPLAY_FAILED)
                else -> ParallelCapability(requested.coerceAtLeast(1))
            }
    }
}
