/*
 * Picks what the app root shows from hoisted state holders. The signed-in user decides between the
 * sign-in screen and the signed-in shell, and separate flags add a language sheet and a splash
 * overlay. Callbacks write back into the same MutableState holders, so choosing a language, role
 * or WhatsApp setting recomposes this body. Box draws later children on top, so the splash,
 * declared last, covers everything until its completion callback clears its flag.
 */
package com.example

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.example.data.PortalRole
import com.example.data.formatDisplayContactFromFirebaseUser
import com.example.ui.i18n.AppLanguage
import com.example.ui.screens.PortalAuthScreen
import com.example.ui.screens.TruckwalaSplashScreen
import com.google.firebase.auth.FirebaseUser

// Body of the root composable: a full-screen box with the language picker, the portal
// sign-in screen or the signed-in shell, and the fading splash overlay.
@Composable
fun TruckwalaRootContent(
    currentLanguage: AppLanguage,
    selectedLanguageCode: MutableState<String>,
    context: Context,
    selectedRoleName: MutableState<String>,
    whatsappUpdates: MutableState<Boolean>,
    showLanguagePicker: MutableState<Boolean>,
    currentUser: State<FirebaseUser?>,
    showSplash: MutableState<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        if (showLanguagePickerValue(showLanguagePicker)) {
            com.example.ui.components.LanguagePickerSheet(
                currentLanguage = currentLanguage,
                onLanguageSelected = { lang ->
                    setSelectedLanguageCode(selectedLanguageCode, lang.code)
                    com.example.ui.i18n.LanguagePreferences.save(context, lang)
                },
                onDismiss = { setShowLanguagePicker(showLanguagePicker, false) },
            )
        }

        val fbUser = currentUserValue(currentUser)
        if (fbUser == null) {
            // Uses the parsed role only if it may be chosen at sign-in; any other stored role is
            // shown as SHIPPER, while the shell below receives the parsed role without this
            // fallback.
            val parsedRole = PortalRole.fromApi(selectedRoleNameValue(selectedRoleName))
            val displayRole = if (parsedRole.selectableOnLogin) parsedRole else PortalRole.SHIPPER
            
            PortalAuthScreen(
                role = displayRole,
                whatsappUpdatesEnabled = whatsappUpdatesValue(whatsappUpdates),
                onRoleChanged = { setSelectedRoleName(selectedRoleName, it.apiValue) },
                onWhatsappChange = { setWhatsappUpdates(whatsappUpdates, it) },
                onLanguageClick = { setShowLanguagePicker(showLanguagePicker, true) },
                onBack = {},
            )
        } else {
            val uid = fbUser.uid
            // A trimmed display name wins; a blank one such as "  " becomes empty and falls
            // through, so a contact "+15550100" yields "Partner +15550100" and a contact without a
            // leading "+" yields "Truckwala Partner".
            val contact = formatDisplayContactFromFirebaseUser(fbUser.email, fbUser.phoneNumber)
            val displayName = fbUser.displayName?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (contact.startsWith("+")) "Partner $contact" else "Truckwala Partner"
                
            // Keying on uid makes Compose drop the shell's remembered state when another account
            // signs in, instead of reusing the previous user's state.
            key(uid) {
                TruckwalaAuthenticatedShell(
                    uid = uid,
                    name = displayName,
                    contact = contact,
                    photoUrl = fbUser.photoUrl?.toString(),
                    role = PortalRole.fromApi(selectedRoleNameValue(selectedRoleName)),
                    whatsappUpdates = whatsappUpdatesValue(whatsappUpdates),
                    onLanguageClick = { setShowLanguagePicker(showLanguagePicker, true) },
                )
            }
        }

        // When the flag turns false, the overlay fades out over 360 ms before leaving composition.
        AnimatedVisibility(
            visible = showSplashValue(showSplash),
            exit = fadeOut(animationSpec = tween(360)),
        ) {
            TruckwalaSplashScreen(
                onSplashComplete = { setShowSplash(showSplash, false) },
            )
        }
    }
}
