/*
 * Reads and writes the chosen AppLanguage in private SharedPreferences, storing only its code
 * string, and picks a default from the device locale when nothing usable is saved.
 */
package com.example.ui.i18n

import android.content.Context
import java.util.Locale

object LanguagePreferences {
    private const val PREFS_NAME = "truckwala_prefs"
    private const val KEY_LANGUAGE = "app_language"

    fun load(context: Context): AppLanguage {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_LANGUAGE, null)
        // A null or blank stored value is skipped, so the device locale decides.
        if (!saved.isNullOrBlank()) return AppLanguage.fromCode(saved)

        // Device "mr" selects MARATHI; a locale with no matching entry yields ENGLISH.
        val deviceLang = Locale.getDefault().language
        return AppLanguage.entries.firstOrNull {
            it.code.equals(deviceLang, ignoreCase = true)
        } ?: AppLanguage.ENGLISH
    }

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    fun save(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, language.code)
            .apply()
    }
}
