// Stand-in for Firebase Auth (not served by any registry): in-memory accounts on this machine, signed in by
// email and password or by a Google ID token, with auth-state listeners and recorded password-reset mails.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** Accounts by lower-case email. */
    private val accounts = LinkedHashMap<String, FirebaseUser>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val resetMails = CopyOnWriteArrayList<String>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    /** The addresses that sendPasswordResetEmail mailed a reset link to (existing accounts only), oldest first. */
    val passwordResetEmails: List<String> get() = resetMails.toList()

    /** The listener hears the current state at once, then every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val key = email.trim().lowercase()
        if (!key.matches(EMAIL)) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        checkStrength(password)
        val user = synchronized(accounts) {
            if (key in accounts) throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            FirebaseUser(newUid(), key).also { it.password = password; it.providers += EmailAuthProvider.PROVIDER_ID; accounts[key] = it }
        }
        signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        signIn(checkPassword(email, password))
    }

    /** An email credential signs in its account; a Google credential signs in (or creates) the account of the token's email. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt { signIn(accountFor(credential)) }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        val key = email.trim().lowercase()
        if (synchronized(accounts) { key in accounts }) resetMails += key
        return Tasks.forResult(null)
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    /**
     * For the local backend stand-in (the admin password-reset function): sets the password of the account
     * with this uid or email. Returns the account's email, or null when there is no such account.
     */
    fun adminSetPassword(uidOrEmail: String, newPassword: String): String? = synchronized(accounts) {
        val key = uidOrEmail.trim()
        val user = accounts[key.lowercase()] ?: accounts.values.firstOrNull { it.uid == key } ?: return null
        user.password = newPassword
        user.providers += EmailAuthProvider.PROVIDER_ID
        user.email
    }

    internal fun accountFor(credential: AuthCredential): FirebaseUser = when (credential) {
        is EmailAuthCredential -> checkPassword(credential.email, credential.password)
        is GoogleAuthCredential -> googleAccount(credential.idToken)
    }

    private fun checkPassword(email: String, password: String): FirebaseUser {
        val user = synchronized(accounts) { accounts[email.trim().lowercase()] }
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        if (user.password == null || user.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        return user
    }

    /** The token is a JWT whose payload names the Google account (sub, email, name, picture). */
    private fun googleAccount(idToken: String?): FirebaseUser {
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(idToken!!.split('.')[1]))) }.getOrNull()
        val email = claims?.optString("email")?.trim()?.lowercase().orEmpty()
        if (!email.matches(EMAIL)) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        return synchronized(accounts) {
            accounts.getOrPut(email) { FirebaseUser("g" + UUID.nameUUIDFromBytes(("google:" + claims!!.optString("sub", email)).toByteArray()).toString().replace("-", "").take(27), email) }
        }.also { user ->
            user.providers += GoogleAuthProvider.PROVIDER_ID
            if (user.displayName.isNullOrBlank()) user.displayName = claims!!.optString("name").ifBlank { null }
            if (user.photoUrlText == null) user.photoUrlText = claims!!.optString("picture").ifBlank { null }
        }
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        notifyListeners()
        return AuthResult(user)
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun <T> attempt(block: () -> T): Task<T> =
        try { Tasks.forResult(block()) } catch (e: FirebaseAuthException) { Tasks.forException(e) }

    companion object {
        private val INSTANCE = FirebaseAuth()
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        @JvmStatic fun getInstance(): FirebaseAuth = INSTANCE

        internal fun checkStrength(password: String) {
            if (password.length < 6) throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]", "Password should be at least 6 characters")
        }

        private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)
    }
}
