/*
 * Predicate telling whether an error is a FirebaseFirestoreException; null and anything else give
 * false.
 */
package com.example.ui

import com.google.firebase.firestore.FirebaseFirestoreException

internal object TruckwalaViewModelFirestoreErrorFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?): Boolean =
        error is FirebaseFirestoreException
}
