package com.pelberio.mika.voice

/** Which speech engine the user picked on the speech-model screen. */
sealed interface SpeechChoice {
    /** The system recognizer when usable, else the first provider transcription model. */
    data object Auto : SpeechChoice

    /** Android's speech recognizer. */
    data object System : SpeechChoice

    /** Voice input switched off. */
    data object Off : SpeechChoice

    /** A provider's transcription [model]. */
    data class Provider(val providerId: String, val model: String) : SpeechChoice

    /** Doubao streaming recognition on the plan [resourceId]. */
    data class Doubao(val resourceId: String) : SpeechChoice

    companion object {
        /** The stored form of [c]; read back with [decode]. */
        fun encode(c: SpeechChoice): String = when (c) {
            Auto -> "auto"
            System -> "system"
            Off -> "off"
            is Provider -> "provider\n${c.providerId}\n${c.model}"
            is Doubao -> "doubao\n${c.resourceId}"
        }

        /** Reads [encode]'s form; anything unknown reads as [Auto]. */
        fun decode(s: String?): SpeechChoice {
            val parts = s?.split('\n') ?: return Auto
            return when (parts[0]) {
                "system" -> System
                "off" -> Off
                "provider" -> if (parts.size == 3) Provider(parts[1], parts[2]) else Auto
                "doubao" -> if (parts.size == 2) Doubao(parts[1]) else Auto
                else -> Auto
            }
        }
    }
}

/** Doubao keys: the new console's [apiKey], or the legacy [appId] plus [accessKey]. */
data class DoubaoCredentials(val apiKey: String, val appId: String, val accessKey: String) {
    /** Enough to connect with one of the two authentication modes. */
    val valid: Boolean get() = apiKey.isNotBlank() || (appId.isNotBlank() && accessKey.isNotBlank())
}
