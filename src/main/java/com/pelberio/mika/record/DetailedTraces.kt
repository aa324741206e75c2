package com.pelberio.mika.record

import com.pelberio.mika.BuildConfig

/** Whether this build offers the developer pages (detailed traces, run statistics). */
object DetailedTraces {
    /** Debug and beta builds only. */
    val supportedBuild: Boolean get() = BuildConfig.DEBUG || BuildConfig.BETA
}
