/*
 * Sets caps for accounts without completed KYC. Monetary ceilings are Long amounts and item-count
 * limits are Int values.
 */
package com.example.data

object KycLimits {
    const val NON_KYC_MAX_BOOKING_FARE = 25_000L
    const val NON_KYC_MAX_BID_FARE = 25_000L
    const val NON_KYC_MAX_FASTAG_TOPUP = 5_000L
    const val NON_KYC_MAX_WALLET_RECHARGE = 25_000L
    const val NON_KYC_MAX_ACTIVE_TRIPS = 2
    const val NON_KYC_MAX_RETURN_TRUCKS = 1
    const val NON_KYC_MAX_FLEET_VEHICLES = 1
    const val NON_KYC_MAX_FLEET_DRIVERS = 1
}
