package com.pelberio.mika.voice

/**
 * Anything that can turn a held press into a transcript.
 */
interface VoiceSource {

    /** The engine the next [start] would open. */
    fun spec(): SpeechEngineSpec

    /**
     * Open a session for the next utterance; a null [language] uses the app's current language.
     */
    fun start(language: String? = null): SpeechSession
}
