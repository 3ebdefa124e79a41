// Stand-in for Google Play services' credential provider (not on this machine): a Robolectric shadow of the
// framework CredentialManager (SDK 34+) that answers with a Google ID token for a stand-in Google account.
package com.example.host

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * androidx.credentials routes getCredential and clearCredentialState to this framework service on SDK 34+.
 * Registered for every test and the start runner in src/test/resources/robolectric.properties.
 * Tests that change the companion's fields put them back with [reset].
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManagerStandIn {
    companion object {
        const val DEFAULT_EMAIL = "google.standin@example.com"
        const val DEFAULT_NAME = "Stand-in Google User"

        @JvmField var email = DEFAULT_EMAIL
        @JvmField var displayName = DEFAULT_NAME
        /** A GetCredentialException type (e.g. TYPE_USER_CANCELED, TYPE_NO_CREDENTIAL) to fail with instead. */
        @JvmField var failWith: String? = null
        /** How many times sign-out cleared the credential state. */
        @JvmField var clearCount = 0

        @JvmStatic fun reset() {
            email = DEFAULT_EMAIL
            displayName = DEFAULT_NAME
            failWith = null
            clearCount = 0
        }

        /** An unsigned JWT naming the account, which the Firebase Auth stand-in reads to sign it in. */
        @JvmStatic fun idTokenFor(email: String, name: String): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("sub", "standin-" + email.lowercase())
                .put("email", email).put("email_verified", true).put("name", name)
            return enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                enc.encodeToString(claims.toString().toByteArray()) + "."
        }
    }

    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val error = failWith
        if (error != null) return executor.execute { callback.onError(GetCredentialException(error, "stand-in")) }
        val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idTokenFor(email, displayName))
            .setDisplayName(displayName).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        clearCount++
        executor.execute { callback.onResult(null) }
    }
}
