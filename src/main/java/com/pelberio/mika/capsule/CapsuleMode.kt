package com.pelberio.mika.capsule

/** When the floating task capsule shows over other apps. */
enum class CapsuleMode {
    /** Never shown. */
    Off,

    /** Shown while a task runs. */
    WhileWorking,

    /** Always shown while Mika is in the background. */
    Always,
    ;

    companion object {
        /** The mode a fresh install uses. */
        val DEFAULT = WhileWorking
    }
}
