/*
 * Chooses which top-level screen the app shows and supplies the chosen language and its strings to
 * every screen through composition locals. The signed-in user comes from an auth state flow, and
 * the role, update opt-in and language code are kept in saveable state. A splash screen shows
 * first, until the user continues or four seconds pass. After that, a signed-out user sees the
 * language picker or phone sign-in, and a signed-in user sees the portal.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.PortalRole
import com.example.data.authStateFlow
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LanguagePreferences
import com.example.ui.i18n.LocalAppLanguage
import com.example.ui.i18n.LocalAppStrings
import com.example.ui.i18n.stringsForLanguage
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.delay

// Root composable: tracks the signed-in user, role, language and splash state and provides
// the localisation values to the screens below it.
@Composable
private fun TruckwalaRoot() {
    val context = LocalContext.current
    val firebaseAuth = Firebase.auth
    // Seeding with the current user lets an already signed-in user reach the portal on the first
    // frame instead of briefly counting as signed out.
    val currentUser by firebaseAuth.authStateFlow().collectAsStateWithLifecycle(
        initialValue = firebaseAuth.currentUser
    )
    // The role is saved as its API string and turned back into a role with fromApi when the portal
    // is shown.
    var selectedRoleName by rememberSaveable { mutableStateOf(PortalRole.SHIPPER.apiValue) }
    var whatsappUpdates by rememberSaveable { mutableStateOf(true) }
    var selectedLanguageCode by rememberSaveable {
        // Preferences are read only on the first composition; later changes update this state and
        // are saved by the language callbacks.
        mutableStateOf(LanguagePreferences.load(context).code)
    }
    // Plain remember, so a configuration change resets this flag to false.
    var showLanguagePicker by remember { mutableStateOf(false) }
    var showSplash by rememberSaveable { mutableStateOf(true) }
    val currentLanguage = remember(selectedLanguageCode) {
        AppLanguage.fromCode(selectedLanguageCode)
    }
    val localizedStrings = remember(currentLanguage) {
        stringsForLanguage(currentLanguage)
    }

    CompositionLocalProvider(
        LocalAppLanguage provides currentLanguage,
        LocalAppStrings provides localizedStrings
    ) {

    // The Unit key runs the timer once per entry into composition. The timeout hides the splash
    // without setting the picker flag, so a signed-out user goes straight to phone sign-in.
    LaunchedEffect(Unit) {
        delay(4000)
        showSplash = false
    }

    if (showSplash) {

        TruckwalaSplashScreen(
            onContinue = {
                showSplash = false
                if (currentUser == null) {
                    showLanguagePicker = true
                }
            }
        )

        // Returning early means nothing below is composed while the splash is up.
        return@CompositionLocalProvider
    }

    if (currentUser == null && showLanguagePicker) {

        LanguageSelectionScreen(
            phone = "",

            selectedLanguage = currentLanguage,

            onLanguageChanged = { language ->

                selectedLanguageCode = language.code

                LanguagePreferences.save(
                    context,
                    language.code
                )
            },

            onContinue = {
                showLanguagePicker = false
            },

            onBack = {
                showLanguagePicker = false
            }
        )

    } else if (currentUser == null) {
        // Leaving this screen depends on currentUser turning non-null, not on onSuccess.
        PhoneAuthScreen(
            onSuccess = { },
            selectedLanguage = currentLanguage,
            onLanguageChanged = { language ->
                selectedLanguageCode = language.code
                LanguagePreferences.save(
                    context,
                    language.code
                )
            }
        )
    } else {
        AshokLeylandPortalScreen(
            selectedRole = PortalRole.fromApi(selectedRoleName),
            onRoleSelected = { role -> selectedRoleName = role.apiValue },
            whatsappUpdates = whatsappUpdates,
            onWhatsappUpdatesChange = { whatsappUpdates = it },
            selectedLanguage = currentLanguage,
            extraDriverRoutes = { role, actor -> DriverExtensionRoutes(role, actor) }
        )
    }
    } // end of CompositionLocalProvider block
}
