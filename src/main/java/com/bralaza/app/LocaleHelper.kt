package com.bralaza.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the language chosen in the app ("en" or "hi") and applies it to each screen's context.
 */
object LocaleHelper {

    private const val KEY_LANGUAGE = "LANGUAGE"

    /** Wraps the context so its resources use the saved language. */
    fun onAttach(context: Context): Context {
        val locale = Locale(getLanguage(context))
        // The default locale is changed too, so code that formats with Locale.getDefault, such as
        // notification times, follows the chosen language.
        Locale.setDefault(locale)
        // A copy, so the incoming context's configuration is left unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /** The saved language; English until the user picks another. */
    fun getLanguage(context: Context): String =
        context.getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, "en") ?: "en"

    /** Saves the choice; screens created from now on use it. */
    fun setLocale(context: Context, language: String) {
        // apply saves in the background. Screens already open keep their language until recreated.
        context.getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, language).apply()
    }
}
