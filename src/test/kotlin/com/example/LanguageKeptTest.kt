/*
 * Checks that LanguagePreferences.load follows the device Locale until a language is saved and the
 * saved choice wins after that, and that AppLanguage.fromCode accepts upper-case codes and gives
 * English for an unknown one.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LanguagePreferences
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageKeptTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test fun chosenLanguageIsKeptAndDeviceLocaleDecidesOtherwise() {
        Locale.setDefault(Locale("mr"))
        assertEquals(AppLanguage.MARATHI, LanguagePreferences.load(app))
        Locale.setDefault(Locale.FRENCH)
        assertEquals(AppLanguage.ENGLISH, LanguagePreferences.load(app))
        // The default Locale is still French here, so getting Hindi back shows the saved choice
        // overrides the device.
        LanguagePreferences.save(app, AppLanguage.fromCode("HI"))
        assertEquals(AppLanguage.HINDI, LanguagePreferences.load(app))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.fromCode("fr"))
    }
}
