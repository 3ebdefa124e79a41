// Stand-in for Firebase Auth (not served by any registry): the sign-in credentials of the in-memory stand-in
// (email and password; a Google ID token) and the providers that make them.
package com.google.firebase.auth

sealed class AuthCredential(val provider: String)

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential(EmailAuthProvider.PROVIDER_ID)

internal class GoogleAuthCredential(val idToken: String?, val accessToken: String?) : AuthCredential(GoogleAuthProvider.PROVIDER_ID)

object EmailAuthProvider {
    const val PROVIDER_ID = "password"
    @JvmStatic fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken, accessToken)
}
