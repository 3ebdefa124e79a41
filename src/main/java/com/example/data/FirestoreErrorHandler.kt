/*
 * Turns a Firestore failure into a JSON report. It picks the most relevant throwable from the
 * cause chain and adds the signed-in user's identity and providers. It then logs the result under
 * the FirestoreError tag and returns the same string to the caller.
 */
package com.example.data

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a structured JSON error payload from the failure and the current auth state,
 * logs it and returns it.
 */
fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Walks the exception and its causes, preferring the first FirebaseFirestoreException anywhere
    // in the chain.
    val firestoreException = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }

    // Otherwise takes the first throwable that is not a CancellationException, so a cancellation
    // wrapper does not hide the real cause. If every link is one, the original exception is used.
    val firestoreError = firestoreException ?: generateSequence(exception) { it.cause }
        .firstOrNull { it !is CancellationException } ?: exception

    // With no signed-in user, every auth field below is null, and org.json's put removes keys
    // whose value is null, so authInfo may hold only providerInfo.
    val currentUser = Firebase.auth.currentUser

    val providerInfoList = currentUser?.providerData?.map { info ->
        JSONObject().apply {
            put("providerId", info.providerId)
            put("email", info.email)
        }
    } ?: emptyList()

    val authInfo = JSONObject().apply {
        put("userId", currentUser?.uid)
        put("email", currentUser?.email)
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        put("providerInfo", JSONArray(providerInfoList))
    }

    val errorInfo = JSONObject().apply {
        put("error", firestoreError.message ?: firestoreError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfo)
    }

    val jsonString = errorInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}
