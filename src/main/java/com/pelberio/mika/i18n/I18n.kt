package com.pelberio.mika.i18n

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import java.util.Locale

/**
 * The language the app shows, chosen on the language page. [tag] is its BCP 47 tag; System has
 * none and follows the device.
 */
enum class AppLanguage(val tag: String?) {
    System(null),
    Zh("zh-CN"),
    Hant("zh-TW"),
    En("en"),
    Ja("ja"),
    Ko("ko"),
    Es("es"),
    Ru("ru"),
    ;

    companion object {
        private const val PREFS = "i18n"
        private const val KEY = "language"

        /** The stored choice; System when none is stored or the stored name is unknown. */
        fun current(context: Context): AppLanguage {
            val name = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            return entries.firstOrNull { it.name == name } ?: System
        }

        /**
         * Stores [language]; text read through [tr] follows it from now on, and an activity given
         * as [context] is recreated so that its resources follow it too.
         */
        fun set(context: Context, language: AppLanguage) {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, language.name).apply()
            I18n.reset()
            (context as? Activity)?.recreate()
        }
    }
}

/**
 * Holds the application Context that [tr] and [trPlural] read, so copy can be built outside
 * composition (copy objects, task gates). MikaApp calls [init] first thing in onCreate.
 */
object I18n {
    @Volatile private var app: Context? = null
    @Volatile private var cached: Pair<AppLanguage, Resources>? = null

    /** Remembers the application context. */
    fun init(context: Context) {
        app = context.applicationContext ?: context
        cached = null
    }

    /** Forgets the resources built for the previous language. */
    internal fun reset() {
        cached = null
    }

    /** [base] with its resources in the chosen language (unchanged for System). */
    fun wrap(base: Context): Context {
        val tag = AppLanguage.current(base).tag ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(config)
    }

    /** The app's resources in the chosen language. */
    internal fun resources(): Resources {
        val context = checkNotNull(app) { "I18n.init(context) was not called (MikaApp.onCreate calls it)" }
        val language = AppLanguage.current(context)
        cached?.let { (lang, res) -> if (lang == language) return res }
        return wrap(context).resources.also { cached = language to it }
    }
}

/** The string [resId] in the app's chosen language, formatted with [args] when given. */
fun tr(@StringRes resId: Int, vararg args: Any): String {
    val res = I18n.resources()
    return if (args.isEmpty()) res.getString(resId) else res.getString(resId, *args)
}

/**
 * The quantity string [resId] for [count] in the app's chosen language, formatted with [args],
 * or with [count] itself when no args are given.
 */
fun trPlural(@PluralsRes resId: Int, count: Int, vararg args: Any): String {
    val res = I18n.resources()
    return if (args.isEmpty()) res.getQuantityString(resId, count, count) else res.getQuantityString(resId, count, *args)
}
