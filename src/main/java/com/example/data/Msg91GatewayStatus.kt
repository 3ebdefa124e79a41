package com.example.data

/**
 * Infrastructure metadata for MSG91 channel routing.
 */
data class Msg91GatewayStatus(
    val region: String,
    val transactionalFlowSmsReady: Boolean,
    val whatsappBusinessApiReady: Boolean,
)
