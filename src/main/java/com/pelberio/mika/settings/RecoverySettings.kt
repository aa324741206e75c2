/*
 * Persists recovery consent, the last restore outcome and the last accessibility-loss record in
 * SharedPreferences, and mirrors each in a StateFlow. Each flow is seeded from prefs at
 * construction, and each writer updates prefs before it sets the flow value. save stores two
 * booleans per capability, applied and declined, and drops the stored restore outcome when the
 * applied state of RestoreAfterReboot changes. Consent and restore outcomes are written with
 * commit; loss records and the seen flag use apply.
 */
package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences

import com.pelberio.mika.core.shell.A11yLoss
import com.pelberio.mika.core.shell.A11yLossRecord
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RecoveryConsentStore
import com.pelberio.mika.core.shell.RestoreOutcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisterat återställningssamtycke + senaste återställnings-utfall.
 */
class RecoverySettings(private val prefs: SharedPreferences) : RecoveryConsentStore {

    companion object {
        private const val PREFS = "builtin_shell_recovery"
        private const val LAST_RESTORE = "last_restore"
        private const val A11Y_LOSS = "a11y_loss"
        private const val A11Y_LOSS_AT = "a11y_loss_at"
        private const val A11Y_SEEN = "a11y_seen"
        /**
         * Suffix appended to a capability key, so "battery_whitelist" gets a sibling
         * "battery_whitelist_declined".
         */
        private const val DECLINED = "_declined"

        /**
         * Only capabilities listed here are saved by save or read back by read; any other
         * capability never persists.
         */
        private val KEYS = mapOf(
            RecoveryCapability.Accessibility to "accessibility",
            RecoveryCapability.BatteryWhitelist to "battery_whitelist",
            RecoveryCapability.RestoreAfterReboot to "restore_after_reboot",
            RecoveryCapability.AutoWirelessDebugging to "auto_wireless_debugging",
        )

        /**
         * Uses applicationContext, so any Context passed in opens the same private prefs file.
         */
        fun prefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // Applicerat sparas under nyckeln; "tillfrågad men nej" under nyckeln + _declined.
    private val _consent = MutableStateFlow(read())
    /**
     * Starts from read() at construction; after that it changes only through save.
     */
    override val consent: StateFlow<RecoveryConsent> = _consent.asStateFlow()

    private val _lastRestore = MutableStateFlow(readOutcome())
    val lastRestore: StateFlow<RestoreOutcome?> = _lastRestore.asStateFlow()

    private val _lastA11yLoss = MutableStateFlow(readLoss())
    val lastA11yLoss: StateFlow<A11yLossRecord?> = _lastA11yLoss.asStateFlow()

    /**
     * Om tillgänglighetstjänsten någon gång setts; skrivs bara när värdet ändras.
     */
    var accessibilitySeen: Boolean
        get() = prefs.getBoolean(A11Y_SEEN, false)
        set(v) { if (v != accessibilitySeen) prefs.edit().putBoolean(A11Y_SEEN, v).apply() }

    fun recordA11yLoss(record: A11yLossRecord) {
        prefs.edit()
            .putString(A11Y_LOSS, record.loss.name)
            .putLong(A11Y_LOSS_AT, record.atMs)
            .apply()
        // apply only queues the disk write, so observers may see this record before it is stored.
        _lastA11yLoss.value = record
    }

    private fun readLoss(): A11yLossRecord? {
        val name = prefs.getString(A11Y_LOSS, null) ?: return null
        // A stored name that matches no A11yLoss entry gives null instead of throwing; readOutcome
        // handles RestoreOutcome the same way.
        val loss = A11yLoss.entries.firstOrNull { it.name == name } ?: return null
        return A11yLossRecord(loss, prefs.getLong(A11Y_LOSS_AT, 0))
    }

    // commit(): skrivningen är klar på disk när save returnerar.
    @Synchronized
    override fun save(consent: RecoveryConsent) {
        // Ändrat val för RestoreAfterReboot nollställer senaste återställningsutfall.
        val rescind = consent.isApplied(RecoveryCapability.RestoreAfterReboot) !=
            _consent.value.isApplied(RecoveryCapability.RestoreAfterReboot)
        val editor = prefs.edit()
        for ((capability, key) in KEYS) {
            editor.putBoolean(key, consent.isApplied(capability))
            // Declined is stored as the negation of wants, so a capability that is not wanted
            // reads back as declined.
            editor.putBoolean("$key$DECLINED", !consent.wants(capability))
        }
        // The removal goes into the same commit as the consent booleans, so both land together.
        if (rescind) editor.remove(LAST_RESTORE)
        editor.commit()
        _consent.value = consent
        // Flows change only after commit returns, so observers never see a value that is not yet
        // on disk.
        if (rescind) _lastRestore.value = null
    }

    fun recordRestore(outcome: RestoreOutcome) {
        prefs.edit().putString(LAST_RESTORE, outcome.name).commit()
        _lastRestore.value = outcome
    }

    private fun read(): RecoveryConsent {
        // Keys that are absent read as false, so a fresh install gives two empty sets. Example: if
        // accessibility=true and battery_whitelist_declined=true, the result is
        // RecoveryConsent({Accessibility}, {BatteryWhitelist}).
        fun caps(suffix: String) = KEYS
            .filter { (_, k) -> prefs.getBoolean("$k$suffix", false) }
            .keys
        return RecoveryConsent(caps(""), caps(DECLINED))
    }

    private fun readOutcome(): RestoreOutcome? =
        prefs.getString(LAST_RESTORE, null)
            ?.let { name -> RestoreOutcome.entries.firstOrNull { it.name == name } }
}
