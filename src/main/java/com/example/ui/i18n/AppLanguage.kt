/*
 * Six supported app languages, each with an ISO code, native and English names, and a short badge
 * in its own script; fromCode maps stored codes back to entries.
 */
package com.example.ui.i18n

enum class AppLanguage(
    val code: String,
    val nativeName: String,
    val englishName: String,
    val badgeCode: String,
) {
    ENGLISH("en", "English", "English", "EN"),
    HINDI("hi", "हिन्दी", "Hindi", "हिं"),
    MARATHI("mr", "मराठी", "Marathi", "मरा"),
    GUJARATI("gu", "ગુજરાતી", "Gujarati", "ગુજ"),
    PUNJABI("pa", "ਪੰਜਾਬੀ", "Punjabi", "ਪੰਜ"),
    TAMIL("ta", "தமிழ்", "Tamil", "தமி");

    companion object {
        /**
         * Case-insensitive match on code, so "HI" gives HINDI; null or unknown codes such as "fr"
         * fall back to ENGLISH.
         */
        fun fromCode(code: String?): AppLanguage {
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: ENGLISH
        }
    }
}
