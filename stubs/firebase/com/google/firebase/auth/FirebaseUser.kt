// Stand-in for Firebase Auth (not served by any registry): a signed-up account of the in-memory stand-in,
// its linked providers, profile changes, re-authentication and password change.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface UserInfo {
    val providerId: String
    val email: String?
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    internal var password: String? = null
    internal val providers = LinkedHashSet<String>()
    internal var photoUrlText: String? = null

    var displayName: String? = null
        internal set
    val phoneNumber: String? get() = null
    val photoUrl: Uri? get() = photoUrlText?.let(Uri::parse)
    val isEmailVerified: Boolean get() = GoogleAuthProvider.PROVIDER_ID in providers
    val tenantId: String? get() = null

    /** One entry per linked sign-in method ("password", "google.com"). */
    val providerData: List<UserInfo>
        get() = providers.map { id -> object : UserInfo { override val providerId = id; override val email = this@FirebaseUser.email } }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { displayName = it }
        return Tasks.forResult(null)
    }

    /** Checks that the credential (email and password, or a Google token) proves this account. */
    fun reauthenticate(credential: AuthCredential): Task<Void> = try {
        if (FirebaseAuth.getInstance().accountFor(credential) !== this) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.")
        }
        Tasks.forResult(null)
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    fun updatePassword(password: String): Task<Void> = try {
        FirebaseAuth.checkStrength(password)
        this.password = password
        providers += EmailAuthProvider.PROVIDER_ID
        Tasks.forResult(null)
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null
        fun setDisplayName(displayName: String?): Builder = apply { this.displayName = displayName }
        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}
