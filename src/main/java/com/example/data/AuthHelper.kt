/*
 * Wraps Firebase Authentication and Credential Manager for Google sign-in, silent sign-in at
 * startup, email or mobile-number password accounts, password reset and change, and sign-out.
 * Mobile numbers are not sent to Firebase as phone credentials. resolveAuthIdentifier turns them
 * into a synthetic email in MOBILE_ALIAS_DOMAIN, and extractMobileFromSyntheticEmail turns that
 * email back into the number for display. Every public action checks its input synchronously and
 * reports the first problem through its error callback without launching anything. Only valid
 * input starts a coroutine in the caller's scope, which awaits the Firebase task and maps any
 * exception to a user-facing message through mapPasswordAuthError.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.auth
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Log tag shared by every Log call in these helpers.
 */
private const val AUTH_TAG = "Auth"

/**
 * Exposes Firebase Auth state changes as a cold Flow of the current user.
 */
fun FirebaseAuth.authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
    // trySend is used because the listener is a plain callback that cannot suspend, and it pushes
    // the current user, or null after sign-out, into the flow.
    val listener = FirebaseAuth.AuthStateListener { auth ->
        trySend(auth.currentUser)
    }
    addAuthStateListener(listener)
    // Keeps the flow open until the collector cancels, then unregisters the listener so the
    // FirebaseAuth instance does not keep a reference to a dead collector.
    awaitClose { removeAuthStateListener(listener) }
}

/**
 * Safe activity lookup to avoid ClassCastException when context is not a direct Activity.
 */
fun Context.findActivity(): Activity? {
    // Walks the ContextWrapper chain through baseContext until it finds an Activity. An Activity
    // is itself a ContextWrapper, so the check sits inside the loop, and the walk ends with null
    // at the first context that is not a wrapper.
    var currentContext = this
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) return currentContext
        currentContext = currentContext.baseContext
    }
    return null
}

/**
 * Attempt to silently or automatically sign in on app startup if the user previously authorized.
 */
fun attemptAutoSignIn(
    context: Context,
    credentialManager: CredentialManager,
    onAuthSuccess: () -> Unit,
    onUnauthenticated: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // An existing Firebase session skips Credential Manager entirely, so no account picker or
    // network call happens at startup.
    if (Firebase.auth.currentUser != null) {
        onAuthSuccess()
        return
    }

    // A missing default_web_client_id resource throws here, and the exception is treated as simply
    // not signed in rather than as an error.
    val webClientId = try {
        context.getString(R.string.default_web_client_id)
    } catch (e: Exception) {
        // Resource not injected or missing, cleanly fallback
        onUnauthenticated()
        return
    }

    // Filtering to authorized accounts limits the result to Google accounts already used with this
    // app, and auto-select lets a single match be returned without a chooser.
    val getGoogleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(true)
        .setServerClientId(webClientId)
        .setAutoSelectEnabled(true)
        .build()

    val request = GetCredentialRequest.Builder()
        .addCredentialOption(getGoogleIdOption)
        .build()

    // The Activity lookup happens inside the coroutine, so a context with no Activity also ends in
    // onUnauthenticated instead of an error.
    scope.launch {
        try {
            val activity = context.findActivity() ?: run {
                onUnauthenticated()
                return@launch
            }
            val result = credentialManager.getCredential(
                context = activity,
                request = request
            )
            val credential = result.credential
            // Only a Google ID token credential is accepted, and any other credential type counts
            // as unauthenticated.
            if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // The null second argument means only the ID token, with no access token, is
                // exchanged for a Firebase credential.
                val authCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)
                Firebase.auth.signInWithCredential(authCredential).await()
                onAuthSuccess()
            } else {
                onUnauthenticated()
            }
        } catch (e: Exception) {
            // Silent credential resolution failed or user wasn't authorized, skip it
            onUnauthenticated()
        }
    }
}

/**
 * Initiates interactive Google Sign-In using Credential Manager.
 */
fun onGoogleSignInClicked(
    context: Context,
    credentialManager: CredentialManager,
    onAuthSuccess: () -> Unit,
    onAuthError: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    onAuthCancelled: () -> Unit = {}
) {
    // Unlike attemptAutoSignIn, a missing client ID here is reported as an error, because the user
    // explicitly asked to sign in.
    val webClientId = try {
        context.getString(R.string.default_web_client_id)
    } catch (e: Exception) {
        onAuthError("Google Sign-In configuration missing: default_web_client_id not found")
        return
    }

    // The Activity is resolved before launching because Credential Manager needs an Activity
    // context to show its UI.
    val activity = context.findActivity() ?: run {
        onAuthError("Unable to launch sign-in from current context")
        return
    }

    // GetSignInWithGoogleOption starts the explicit Sign in with Google flow, with no filter to
    // previously authorized accounts.
    val getGoogleIdOption = GetSignInWithGoogleOption.Builder(webClientId)
        .build()

    val request = GetCredentialRequest.Builder()
        .addCredentialOption(getGoogleIdOption)
        .build()

    scope.launch {
        try {
            val result = credentialManager.getCredential(
                context = activity,
                request = request
            )
            val credential = result.credential
            if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val authCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)
                Firebase.auth.signInWithCredential(authCredential).await()
                onAuthSuccess()
            } else {
                onAuthError("Unexpected credential type returned by Google Sign-In")
            }
        } catch (e: GetCredentialCancellationException) {
            // User backed out or tapped outside; do not show a panic toast for normal flow cancellation.
            Log.w(AUTH_TAG, "Google Sign-In flow cancelled or dismissed: ${e.message}", e)
            // Cancellation goes to its own callback, which defaults to doing nothing, so a
            // dismissed sheet produces no error message.
            onAuthCancelled()
        } catch (e: NoCredentialException) {
            Log.w(AUTH_TAG, "No Google credential available: ${e.message}", e)
            onAuthError(
                "No Google account available for sign-in. Ensure a Google account is signed in on this phone " +
                    "and your APK SHA-1 is added in Firebase Console."
            )
        } catch (e: GetCredentialException) {
            Log.e(AUTH_TAG, "Google Sign-In credential error (${e.type}): ${e.errorMessage}", e)
            // Chooses the first non-blank text among errorMessage, localizedMessage and finally
            // the exception type string. For example, a null errorMessage with a blank
            // localizedMessage shows the type.
            val detail = e.errorMessage?.toString()?.takeIf { it.isNotBlank() }
                ?: e.localizedMessage?.takeIf { it.isNotBlank() }
                ?: e.type
            onAuthError("Google Sign-In failed: $detail")
        } catch (e: Exception) {
            Log.e(AUTH_TAG, "Google Sign-In failed", e)
            onAuthError(e.localizedMessage ?: "Sign in failed. Please try again.")
        }
    }
}

/**
 * Terminates current session, signs out of Firebase, and clears credential states.
 * Runs in NonCancellable so sign-out completes even if the launching scope is cancelled.
 */
fun signOutUser(
    credentialManager: CredentialManager,
    scope: kotlinx.coroutines.CoroutineScope,
    onSignOutComplete: () -> Unit = {}
) {
    // Credential state is cleared first so that auto-select will not pick the same Google account
    // again on the next startup.
    scope.launch {
        withContext(kotlinx.coroutines.NonCancellable) {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            } catch (e: Exception) {
                Log.w(AUTH_TAG, "Failed to clear credential state: ${e.message}")
            } finally {
                // In finally, so the Firebase sign-out and the completion callback still run when
                // clearing credential state throws.
                Firebase.auth.signOut()
                onSignOutComplete()
            }
        }
    }
}

internal const val MOBILE_ALIAS_DOMAIN = "@mobile.alias.example"
/**
 * Accepts a local part of letters, digits and ._%+- followed by a domain whose last label has at
 * least two letters. It runs on lowercased input.
 */
private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")
/**
 * Requires a leading "+", a first digit from 1 to 9, and 8 to 15 digits in total.
 */
private val E164_PHONE_REGEX = Regex("^\\+[1-9]\\d{7,14}$")

/**
 * Adds "+" to the country code when it is missing, keeps only the digits of the local part, and
 * drops its leading zeros. For example, "91" and "098765 43210" give "+919876543210". The country
 * code is only trimmed, not filtered.
 */
fun formatE164Phone(countryCode: String, localDigits: String): String {
    val prefix = countryCode.trim().let { if (it.startsWith("+")) it else "+$it" }
    val national = localDigits.filter { it.isDigit() }.trimStart('0')
    return prefix + national
}

/**
 * Resolves any user-entered Email or Mobile number into a Firebase-compatible email identity.
 * Mobile numbers entered without a leading "+" get the given country code prefixed.
 */
fun resolveAuthIdentifier(rawInput: String, useMobileMode: Boolean, countryCode: String = "+91"): ResolvedAuthIdentifier? {
    val value = rawInput.trim()
    if (value.isBlank()) return null

    // Input is handled as a phone number only when mobile mode is on and the input has no "@", so
    // an email typed in mobile mode still takes the email branch.
    return if (useMobileMode && !value.contains("@")) {
        // With an explicit "+", every non-digit is stripped and the country code argument is
        // ignored. For example, "+91 98765-43210" becomes "+919876543210".
        val e164 = if (value.startsWith("+")) {
            "+" + value.filter { it.isDigit() }
        } else {
            formatE164Phone(countryCode, value)
        }
        if (!E164_PHONE_REGEX.matches(e164)) return null
        val digitsOnly = e164.removePrefix("+")
        ResolvedAuthIdentifier(
            firebaseAuthEmail = "m$digitsOnly$MOBILE_ALIAS_DOMAIN",
            displayContact = e164,
            isMobile = true,
            e164Phone = e164
        )
    } else {
        val normalizedEmail = value.lowercase()
        if (!EMAIL_REGEX.matches(normalizedEmail)) return null
        // Real emails inside the alias domain are refused so that no email account can take over a
        // mobile number's synthetic identity.
        if (normalizedEmail.endsWith(MOBILE_ALIAS_DOMAIN)) return null
        ResolvedAuthIdentifier(
            firebaseAuthEmail = normalizedEmail,
            displayContact = normalizedEmail,
            isMobile = false,
            e164Phone = ""
        )
    }
}

/**
 * Reverses the synthetic mobile email. Null, non-alias or malformed input gives null, and the 8 to
 * 15 digit range matches E164_PHONE_REGEX.
 */
fun extractMobileFromSyntheticEmail(email: String?): String? {
    val local = email?.trim()?.lowercase() ?: ""
    if (!local.endsWith(MOBILE_ALIAS_DOMAIN)) return null
    val digits = local.removeSuffix(MOBILE_ALIAS_DOMAIN).removePrefix("m")
    if (digits.length !in 8..15 || digits.any { !it.isDigit() }) return null
    return "+$digits"
}

/**
 * Priority is the mobile decoded from a synthetic email, then the trimmed email, then the trimmed
 * phone number, and finally an empty string.
 */
fun formatDisplayContactFromFirebaseUser(email: String?, phoneNumber: String?): String {
    extractMobileFromSyntheticEmail(email)?.let { return it }
    val direct = email?.trim().orEmpty()
    if (direct.isNotBlank()) return direct
    return phoneNumber?.trim().orEmpty()
}

/**
 * Returns null when the password is acceptable, otherwise the first rule it breaks. The length
 * must be 8 to 72, and the password needs at least one letter, Unicode letters included, and one
 * digit.
 */
fun validateRegistrationPassword(password: String): String? {
    if (password.length < 8) return "Password must be at least 8 characters long."
    if (password.length > 72) return "Password must be 72 characters or fewer."
    val hasLetter = password.any { it.isLetter() }
    val hasDigit = password.any { it.isDigit() }
    if (!hasLetter || !hasDigit) return "Password must include at least one letter and one number."
    return null
}

fun registerUserWithPassword(
    fullName: String,
    identifierInput: String,
    useMobileMode: Boolean,
    countryCode: String,
    password: String,
    confirmPassword: String,
    scope: kotlinx.coroutines.CoroutineScope,
    onAuthSuccess: () -> Unit,
    onAuthError: (String) -> Unit
) {
    // Checks run in a fixed order: name, then identifier, then password rules, then confirmation.
    // Only the first failure is reported.
    val cleanName = fullName.trim()
    if (cleanName.length !in 2..80) {
        onAuthError("Please enter your full name or company name (2–80 characters).")
        return
    }

    val resolved = resolveAuthIdentifier(identifierInput, useMobileMode, countryCode)
    if (resolved == null) {
        onAuthError(
            if (useMobileMode) "Please enter a valid mobile number (e.g., 9876543210)."
            else "Please enter a valid email address (e.g., dispatch@company.com)."
        )
        return
    }

    validateRegistrationPassword(password)?.let {
        onAuthError(it)
        return
    }

    if (password != confirmPassword) {
        onAuthError("Passwords do not match. Please re-enter the same password.")
        return
    }

    scope.launch {
        try {
            // Mobile users are created under their synthetic alias email, so they sign in later
            // through the same resolver.
            val result = Firebase.auth.createUserWithEmailAndPassword(resolved.firebaseAuthEmail, password).await()
            result.user?.let { firebaseUser ->
                // Registration succeeded; profile refresh is best-effort.
                runCatching {
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(cleanName)
                        .build()
                    firebaseUser.updateProfile(profileUpdates).await()
                }
            }
            onAuthSuccess()
        } catch (e: Exception) {
            Log.w(AUTH_TAG, "User ID registration failed: ${e.message}")
            onAuthError(mapPasswordAuthError(e, isRegistration = true))
        }
    }
}

/**
 * Signs in with a registered mobile number or email and its password.
 */
fun signInUserWithPassword(
    identifierInput: String,
    useMobileMode: Boolean,
    countryCode: String,
    password: String,
    scope: kotlinx.coroutines.CoroutineScope,
    onAuthSuccess: () -> Unit,
    onAuthError: (String) -> Unit
) {
    val resolved = resolveAuthIdentifier(identifierInput, useMobileMode, countryCode)
    if (resolved == null) {
        onAuthError(
            if (useMobileMode) "Please enter a valid registered mobile number."
            else "Please enter a valid registered email address."
        )
        return
    }

    // Only a 6-character minimum is checked here, not the full registration rules, and the server
    // decides whether the password is right.
    if (password.length < 6) {
        onAuthError("Please enter your password (minimum 6 characters).")
        return
    }

    scope.launch {
        try {
            Firebase.auth.signInWithEmailAndPassword(resolved.firebaseAuthEmail, password).await()
            onAuthSuccess()
        } catch (e: Exception) {
            Log.w(AUTH_TAG, "Password sign-in failed: ${e.message}")
            onAuthError(mapPasswordAuthError(e, isRegistration = false))
        }
    }
}

/**
 * Sends a Firebase password reset email to a valid user-entered email address.
 */
fun sendPasswordResetForEmail(
    emailInput: String,
    scope: kotlinx.coroutines.CoroutineScope,
    onResetSent: (String) -> Unit,
    onError: (String) -> Unit
) {
    // Mobile mode is off, so resolution always takes the email branch, and alias-domain addresses
    // are rejected there.
    val resolved = resolveAuthIdentifier(rawInput = emailInput, useMobileMode = false)
    if (resolved == null || resolved.isMobile) {
        onError("Enter a valid registered email address to receive a password reset link.")
        return
    }

    scope.launch {
        try {
            Firebase.auth.sendPasswordResetEmail(resolved.firebaseAuthEmail).await()
            // The same wording is used whether or not an account exists, because success of the
            // send call is all that is reported.
            onResetSent(
                "If an account exists for ${resolved.displayContact}, a password reset link has been sent. " +
                    "Please check your inbox and spam folder."
            )
        } catch (e: Exception) {
            Log.w(AUTH_TAG, "Password reset failed: ${e.message}")
            onError(mapPasswordAuthError(e, isRegistration = false))
        }
    }
}

/**
 * True when the current Firebase session is a Native ID & Password account (not Google).
 */
fun isPasswordAccountSignedIn(): Boolean {
    // Returns false with no current user. Returns true only when the email/password provider is
    // linked and Google is not.
    val user = Firebase.auth.currentUser ?: return false
    val providerIds = user.providerData.map { it.providerId }
    return providerIds.contains(EmailAuthProvider.PROVIDER_ID) &&
        !providerIds.contains(GoogleAuthProvider.PROVIDER_ID)
}

/**
 * Updates the signed-in user's password after verifying the current password.
 * For Google Sign-In sessions, password changes must be done in Google Account settings.
 */
fun changeCurrentUserPassword(
    currentPassword: String,
    newPassword: String,
    confirmPassword: String,
    scope: kotlinx.coroutines.CoroutineScope,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    val user = Firebase.auth.currentUser
    val authEmail = user?.email?.trim().orEmpty()
    if (user == null || authEmail.isBlank()) {
        onError("Please sign in with your User ID & password first.")
        return
    }

    // Any linked Google provider blocks the change, even when a password provider is also linked.
    if (user.providerData.any { it.providerId == GoogleAuthProvider.PROVIDER_ID }) {
        onError(
            "Google Sign-In accounts manage their password directly in Google Account settings."
        )
        return
    }

    if (currentPassword.length < 6) {
        onError("Enter your current password to verify your identity.")
        return
    }

    validateRegistrationPassword(newPassword)?.let {
        onError(it)
        return
    }

    // New-password checks follow the same order as registration, and a new password equal to the
    // current one is rejected before the confirmation check.
    if (newPassword == currentPassword) {
        onError("New password must be different from your current password.")
        return
    }

    if (newPassword != confirmPassword) {
        onError("New passwords do not match. Please re-enter the same password.")
        return
    }

    scope.launch {
        try {
            val credential = EmailAuthProvider.getCredential(authEmail, currentPassword)
            // Firebase requires a recent sign-in before updatePassword, so the current password is
            // verified by reauthenticating first. A wrong password stops here, before any update.
            user.reauthenticate(credential).await()
            user.updatePassword(newPassword).await()
            // For mobile accounts the synthetic email decodes to the "+" number, so the message
            // shows the phone number rather than the alias.
            val displayContact = formatDisplayContactFromFirebaseUser(user.email, user.phoneNumber)
            onSuccess("Password updated successfully for $displayContact.")
        } catch (e: Exception) {
            Log.w(AUTH_TAG, "Password update failed: ${e.message}")
            val authCode = (e as? FirebaseAuthException)?.errorCode.orEmpty()
            // A rejected current password gets its own message, and every other error, a weak new
            // password among them, uses the shared mapper.
            val message = when {
                (e is FirebaseAuthInvalidCredentialsException && e !is FirebaseAuthWeakPasswordException) ||
                    authCode == "ERROR_WRONG_PASSWORD" ||
                    authCode == "ERROR_INVALID_CREDENTIAL" ->
                    "Current password is incorrect. Please check and try again."
                else -> mapPasswordAuthError(e, isRegistration = false)
            }
            onError(message)
        }
    }
}

/**
 * The branches are tried top to bottom and the first match wins, checking either the exception
 * class or the Firebase error code or message text. For example, a
 * FirebaseAuthUserCollisionException during registration gives the "already registered" text.
 */
private fun mapPasswordAuthError(e: Exception, isRegistration: Boolean): String {
    val rawMessage = e.localizedMessage.orEmpty()
    val authCode = (e as? FirebaseAuthException)?.errorCode.orEmpty()

    return when {
        authCode == "ERROR_OPERATION_NOT_ALLOWED" ||
            rawMessage.contains("OPERATION_NOT_ALLOWED", ignoreCase = true) ->
            "Email/Password login is not enabled on Firebase yet. Enable Authentication → Sign-in method → " +
                "Email/Password in Firebase Console, or continue with Google below."
        e is FirebaseAuthUserCollisionException || authCode == "ERROR_EMAIL_ALREADY_IN_USE" ->
            "This Email or Mobile Number is already registered. Switch to Sign In with your password."
        e is FirebaseAuthWeakPasswordException || authCode == "ERROR_WEAK_PASSWORD" ->
            "Password is too weak. Use at least 8 characters with letters and numbers."
        // Wrong-password and unknown-user errors share one message on sign-in, and registration
        // gets a format hint instead.
        e is FirebaseAuthInvalidCredentialsException ||
            e is FirebaseAuthInvalidUserException ||
            authCode == "ERROR_USER_NOT_FOUND" ||
            authCode == "ERROR_WRONG_PASSWORD" ||
            authCode == "ERROR_INVALID_CREDENTIAL" ->
            if (isRegistration) {
                "Please check your Email/Mobile format and password and try again."
            } else {
                "Invalid Email/Mobile or password. Double-check your credentials or create a new User ID."
            }
        e is FirebaseTooManyRequestsException ||
            rawMessage.contains("TOO_MANY_REQUESTS", ignoreCase = true) ->
            "Too many sign-in attempts from this device. Please wait a few minutes and try again."
        rawMessage.contains("NETWORK", ignoreCase = true) ->
            "Network error while contacting Firebase Authentication. Check your internet connection."
        // An unrecognized error shows its raw localized message, and the generic texts below are
        // used only when that message is blank.
        rawMessage.isNotBlank() -> rawMessage
        isRegistration -> "Unable to create User ID right now. Please try again."
        else -> "Unable to sign in right now. Please try again."
    }
}
