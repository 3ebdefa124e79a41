package com.example.data

/**
 * Result of an attempted WhatsApp dispatch.
 */
data class WhatsAppDispatchOutcome(
    val launched: Boolean,
    val channel: String,
    val formattedPhone: String,
    val statusNote: String
)
