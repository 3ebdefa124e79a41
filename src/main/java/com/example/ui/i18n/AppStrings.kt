/*
 * UI texts by app language. Every field has its English text as default; a language overrides
 * only the texts it has, so anything untranslated stays English. The root provides the language
 * and its strings through LocalAppLanguage and LocalAppStrings.
 */
package com.example.ui.i18n

import androidx.compose.runtime.staticCompositionLocalOf
import com.example.ui.MainTab

data class AppStrings(
    val chooseLanguageTitle: String = "Choose Language",
    val chooseLanguageSubtitle: String = "Select your app language",
    val closeAction: String = "Close",
    val activeBadge: String = "ACTIVE",
    val subLiveTrack: String = "LIVE TRACK",
    val subReports: String = "REPORTS & EXPORT",
    val subFleet: String = "FLEET & DRIVERS",
    val subWallet: String = "WALLET & UPI",
    val exportSavedSuccess: String = "Report saved",
    val exportFailedPrefix: String = "Export failed:",
)

val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.ENGLISH }
val LocalAppStrings = staticCompositionLocalOf { AppStrings() }

fun stringsForLanguage(language: AppLanguage): AppStrings = when (language) {
    AppLanguage.ENGLISH -> AppStrings()
    AppLanguage.HINDI -> AppStrings(chooseLanguageTitle = "भाषा चुनें", closeAction = "बंद करें", activeBadge = "सक्रिय")
    AppLanguage.MARATHI -> AppStrings(chooseLanguageTitle = "भाषा निवडा", closeAction = "बंद करा", activeBadge = "सक्रिय")
    AppLanguage.GUJARATI -> AppStrings(chooseLanguageTitle = "ભાષા પસંદ કરો", closeAction = "બંધ કરો", activeBadge = "સક્રિય")
    AppLanguage.PUNJABI -> AppStrings(chooseLanguageTitle = "ਭਾਸ਼ਾ ਚੁਣੋ", closeAction = "ਬੰਦ ਕਰੋ")
    AppLanguage.TAMIL -> AppStrings(chooseLanguageTitle = "மொழியைத் தேர்ந்தெடுக்கவும்", closeAction = "மூடு")
}

/** Top-bar subtitle of a main tab: the localized text where the strings have one, else the tab's own. */
fun localizedSubtitle(tab: MainTab, strings: AppStrings): String = when (tab) {
    MainTab.LIVE_TRACK -> strings.subLiveTrack
    MainTab.FLEET -> strings.subFleet
    else -> tab.subtitle
}
