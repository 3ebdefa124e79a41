package com.example.data

/** Contact identifier resolved for Firebase Auth. */
data class ResolvedAuthIdentifier(
    val firebaseAuthEmail: String,
    val displayContact: String,
    val isMobile: Boolean,
    val e164Phone: String
)
