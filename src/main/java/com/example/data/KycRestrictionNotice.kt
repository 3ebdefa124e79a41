/*
 * Groups a restriction's title, message, limit badge and current KYC status.
 */
package com.example.data

data class KycRestrictionNotice(
    val title: String,
    val message: String,
    val limitBadge: String,
    val kycStatus: KycStatus,
)
