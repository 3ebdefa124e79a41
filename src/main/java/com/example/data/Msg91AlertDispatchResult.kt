package com.example.data

/**
 * Channel dispatch response metadata.
 */
data class Msg91AlertDispatchResult(
    val channel: String,
    val requestId: String,
    val alertId: String,
)
