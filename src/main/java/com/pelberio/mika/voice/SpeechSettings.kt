package com.pelberio.mika.voice

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The voice settings (`app.speech`): the picked engine, what the system recognizer has shown
 * about itself, and the Doubao credentials. Kept in SharedPreferences.
 */
class SpeechSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE)

    private val _choice = MutableStateFlow(SpeechChoice.decode(prefs.getString(CHOICE, null)))
    val choice: StateFlow<SpeechChoice> = _choice.asStateFlow()

    private val _systemSilent = MutableStateFlow(prefs.getBoolean(SILENT, false))

    /** True once the system recognizer failed to answer on every service tried. */
    val systemSilent: StateFlow<Boolean> = _systemSilent.asStateFlow()

    /** The recognition service that answered last (flattened component), tried first next time. */
    val systemService: String? get() = prefs.getString(SERVICE, null)

    fun setChoice(c: SpeechChoice) {
        prefs.edit().putString(CHOICE, SpeechChoice.encode(c)).apply()
        _choice.value = c
    }

    /** Every recognition service tried gave no answer: treat the system recognizer as unusable. */
    fun noteSystemSilent() {
        prefs.edit().putBoolean(SILENT, true).apply()
        _systemSilent.value = true
    }

    /** [service] (null for the default recognizer) answered: remember it and clear the silent mark. */
    fun noteSystemAnswered(service: String?) {
        prefs.edit().putBoolean(SILENT, false).putString(SERVICE, service).apply()
        _systemSilent.value = false
    }

    val hasDoubaoCredentials: Boolean get() = doubaoCredentials() != null

    /** The stored Doubao credentials, or null when none are stored. */
    fun doubaoCredentials(): DoubaoCredentials? {
        val c = DoubaoCredentials(
            prefs.getString(D_KEY, "").orEmpty(),
            prefs.getString(D_APP, "").orEmpty(),
            prefs.getString(D_ACCESS, "").orEmpty(),
        )
        return c.takeIf { it.valid }
    }

    /** Stores [credentials] and picks Doubao on [resourceId]; throws when they are incomplete. */
    fun saveDoubao(credentials: DoubaoCredentials, resourceId: String) {
        require(credentials.valid) { "Doubao credentials are incomplete" }
        prefs.edit()
            .putString(D_KEY, credentials.apiKey)
            .putString(D_APP, credentials.appId)
            .putString(D_ACCESS, credentials.accessKey)
            .commit()
        setChoice(SpeechChoice.Doubao(resourceId))
    }

    /** Removes the Doubao credentials; a Doubao pick falls back to Auto. */
    fun clearDoubao() {
        prefs.edit().remove(D_KEY).remove(D_APP).remove(D_ACCESS).commit()
        if (_choice.value is SpeechChoice.Doubao) setChoice(SpeechChoice.Auto)
    }

    private companion object {
        const val CHOICE = "choice"
        const val SILENT = "system_silent"
        const val SERVICE = "system_service"
        const val D_KEY = "doubao_api_key"
        const val D_APP = "doubao_app_id"
        const val D_ACCESS = "doubao_access_key"
    }
}
