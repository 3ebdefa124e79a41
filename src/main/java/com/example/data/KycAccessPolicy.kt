/*
 * Stateless rule set that callers consult before a money or fleet action; each check returns null
 * to allow the action, or a KycRestrictionNotice to show instead. Every check runs the same
 * sequence: the unrestricted test first, then the fraud freeze, then that action's own amount cap
 * or count limit. Nothing is stored between calls, so callers must pass the current amounts and
 * counts each time. comparisonRows repeats the limits as fixed text, so any change to a numeric
 * threshold needs a matching change there.
 */
package com.example.data

/**
 * KYC compliance policy engine.
 * Non-KYC accounts: tiered transaction limits.
 * FLAGGED_FRAUD: total freeze on all money movement and fleet operations.
 * VERIFIED users and App Admins: unlimited / unrestricted access.
 */
object KycAccessPolicy {

    /**
     * The admin flag is ORed in first, so an admin passes every check even when the status is
     * FLAGGED_FRAUD, because each check calls this before it tests for fraud.
     */
    fun isUnrestricted(isAdmin: Boolean, kycStatus: KycStatus): Boolean =
        isAdmin || kycStatus == KycStatus.VERIFIED

    // Indian digit grouping: last three digits, then groups of two (e.g. ₹5,00,000)
    private fun formatRupees(amount: Long): String {
        // The sign is dropped, so a negative amount prints as its absolute value.
        val s = kotlin.math.abs(amount).toString()
        if (s.length <= 3) return "₹$s"
        val last3 = s.takeLast(3)
        // Worked example: 500000 gives last3 "000"; the rest "500" reverses to "005", chunks to
        // ["00","5"], joins as "00,5" and reverses back to "5,00", so the result is "₹5,00,000";
        // 25000 gives "₹25,000".
        val rest = s.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
        return "₹$rest,$last3"
    }

    /**
     * Shared by every check; unlike the other notices, its status is always FLAGGED_FRAUD rather
     * than the caller's status.
     */
    private fun fraudHoldNotice() = KycRestrictionNotice(
        title = "Account on Fraud Safety Hold",
        message = "All bookings, bids, wallet transfers, and fleet operations are frozen while your KYC dossier is under Fraud Compliance Hold. Review your KYC Center or contact System Admin.",
        limitBadge = "FRAUD HOLD · FROZEN",
        kycStatus = KycStatus.FLAGGED_FRAUD
    )

    fun checkBookingAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        totalFare: Long,
        activeTripsCount: Int
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // The comparison is strict, so a fare of exactly 25000 passes. Because the fare is tested
        // before the trip count, the fare notice wins when both limits are hit.
        if (totalFare > KycLimits.NON_KYC_MAX_BOOKING_FARE) return KycRestrictionNotice(
            title = "KYC Required for High-Value Bookings",
            message = "Non-KYC accounts can book loads up to ${formatRupees(KycLimits.NON_KYC_MAX_BOOKING_FARE)} per trip (current fare: ${formatRupees(totalFare)}). Complete KYC verification to unlock unlimited freight bookings.",
            limitBadge = "MAX ${formatRupees(KycLimits.NON_KYC_MAX_BOOKING_FARE)} WITHOUT KYC",
            kycStatus = kycStatus
        )
        // With 0 or 1 active trips the booking passes; at 2 or more it is refused, so at most two
        // trips can be active at once.
        if (activeTripsCount >= KycLimits.NON_KYC_MAX_ACTIVE_TRIPS) return KycRestrictionNotice(
            title = "Active Booking Limit Reached",
            message = "Non-KYC accounts can have up to 2 active trips at a time. Complete existing trips or finish KYC verification for unlimited concurrent bookings.",
            limitBadge = "MAX 2 ACTIVE TRIPS",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkBidOrCounterAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        bidAmount: Long
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // This uses the same strict 25000 cap as bookings, so a bid of exactly 25000 is allowed.
        if (bidAmount > KycLimits.NON_KYC_MAX_BID_FARE) return KycRestrictionNotice(
            title = "KYC Required for Bids Above ${formatRupees(KycLimits.NON_KYC_MAX_BID_FARE)}",
            message = "Non-KYC accounts are limited to bids and counter-offers up to ${formatRupees(KycLimits.NON_KYC_MAX_BID_FARE)} (entered: ${formatRupees(bidAmount)}). Complete KYC to bid on high-value loads.",
            limitBadge = "BID CAP ${formatRupees(KycLimits.NON_KYC_MAX_BID_FARE)}",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkAcceptBidAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        agreedFare: Long
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // The cap applies to the agreed fare at acceptance, not to the original bid, and exactly
        // 25000 still passes.
        if (agreedFare > KycLimits.NON_KYC_MAX_BOOKING_FARE) return KycRestrictionNotice(
            title = "KYC Required to Lock Escrow",
            message = "Accepting carrier bids above ${formatRupees(KycLimits.NON_KYC_MAX_BOOKING_FARE)} (agreed fare: ${formatRupees(agreedFare)}) requires a KYC-verified account before escrow funds are locked.",
            limitBadge = "ESCROW CAP ${formatRupees(KycLimits.NON_KYC_MAX_BOOKING_FARE)}",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkPodEscrowSettlementAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // There is no amount test here, so every status other than unrestricted or fraud always
        // gets this notice and never null.
        return KycRestrictionNotice(
            title = "KYC Required for POD Payout Release",
            message = "Escrow release and freight payout settlement require a KYC-verified account to prevent settlement fraud and comply with TDS/GST rules. Complete your KYC to release payouts.",
            limitBadge = "PAYOUTS LOCKED · KYC REQUIRED",
            kycStatus = kycStatus
        )
    }

    fun checkWalletRechargeAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        amount: Long
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // The cap is per call, so the method never sees a total across several recharges; exactly
        // 25000 passes.
        if (amount > KycLimits.NON_KYC_MAX_WALLET_RECHARGE) return KycRestrictionNotice(
            title = "Non-KYC Wallet Recharge Limit",
            message = "Non-KYC accounts can recharge up to ${formatRupees(KycLimits.NON_KYC_MAX_WALLET_RECHARGE)} per UPI request (entered: ${formatRupees(amount)}). Verify your KYC to unlock recharges up to ₹5,00,000.",
            limitBadge = "RECHARGE CAP ${formatRupees(KycLimits.NON_KYC_MAX_WALLET_RECHARGE)}",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkWalletWithdrawAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // Like POD settlement, this blocks every non-unrestricted, non-fraud status with no amount
        // involved.
        return KycRestrictionNotice(
            title = "KYC Required for UPI Withdrawals",
            message = "Wallet withdrawals to UPI or Bank are disabled for non-KYC accounts for anti-fraud & RBI/AML compliance. Complete your KYC verification to withdraw funds.",
            limitBadge = "WITHDRAWALS LOCKED · KYC REQUIRED",
            kycStatus = kycStatus
        )
    }

    fun checkFastagTopupAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        amount: Long
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // This cap is lower than the others: 5000 passes, and 5001 is refused.
        if (amount > KycLimits.NON_KYC_MAX_FASTAG_TOPUP) return KycRestrictionNotice(
            title = "Non-KYC FASTag Top-Up Limit",
            message = "Non-KYC accounts can top up FASTag up to ${formatRupees(KycLimits.NON_KYC_MAX_FASTAG_TOPUP)} per transfer (entered: ${formatRupees(amount)}). Complete KYC to unlock higher FASTag transfers.",
            limitBadge = "FASTAG CAP ${formatRupees(KycLimits.NON_KYC_MAX_FASTAG_TOPUP)}",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkAddFleetVehicleAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        existingVehiclesCount: Int,
        isEditingExisting: Boolean
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // Editing skips the count test entirely. Examples: count 0 and not editing returns null,
        // count 1 and not editing returns the notice, and count 3 while editing returns null.
        if (!isEditingExisting && existingVehiclesCount >= KycLimits.NON_KYC_MAX_FLEET_VEHICLES) return KycRestrictionNotice(
            title = "Fleet Vehicle Limit Reached",
            message = "Non-KYC accounts can register at most 1 truck in Fleet Management. Verify your KYC & RC documents to add unlimited fleet vehicles.",
            limitBadge = "MAX 1 TRUCK WITHOUT KYC",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkAddFleetDriverAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        existingDriversCount: Int,
        isEditingExisting: Boolean
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // This mirrors the vehicle rule: adding is refused once one driver exists, while editing
        // is always allowed past this point.
        if (!isEditingExisting && existingDriversCount >= KycLimits.NON_KYC_MAX_FLEET_DRIVERS) return KycRestrictionNotice(
            title = "Fleet Driver Limit Reached",
            message = "Non-KYC accounts can register at most 1 driver in their roster. Complete KYC verification to onboard unlimited verified drivers.",
            limitBadge = "MAX 1 DRIVER WITHOUT KYC",
            kycStatus = kycStatus
        )
        return null
    }

    fun checkPostReturnTruckAllowed(
        isAdmin: Boolean,
        kycStatus: KycStatus,
        existingReturnTrucksCount: Int
    ): KycRestrictionNotice? {
        if (isUnrestricted(isAdmin, kycStatus)) return null
        if (kycStatus == KycStatus.FLAGGED_FRAUD) return fraudHoldNotice()
        // There is no editing flag here, so any existing listing blocks a new post; only a count
        // of 0 passes.
        if (existingReturnTrucksCount >= KycLimits.NON_KYC_MAX_RETURN_TRUCKS) return KycRestrictionNotice(
            title = "Return Truck Listing Limit Reached",
            message = "Non-KYC accounts can list up to 1 empty return truck at a time. Complete KYC to post unlimited return-load availability.",
            limitBadge = "MAX 1 LISTING WITHOUT KYC",
            kycStatus = kycStatus
        )
        return null
    }

    /**
     * Each Triple holds a label, the non-KYC limit and the verified limit. These are literal
     * strings, not derived from the thresholds in the check methods.
     */
    fun comparisonRows(): List<Triple<String, String, String>> = listOf(
        Triple("Wallet UPI Withdrawals", "Blocked", "Up to ₹5,00,000"),
        Triple("Wallet UPI Recharge", "Max ₹25,000", "Up to ₹5,00,000"),
        Triple("POD Payout / Escrow Release", "Blocked", "Instant Settlement"),
        Triple("Truck Booking Fare", "Max ₹25,000", "Unlimited"),
        Triple("Concurrent Active Trips", "Max 2 trips", "Unlimited"),
        Triple("Load Bids & Counter-Offers", "Max ₹25,000", "Unlimited"),
        Triple("FASTag Top-Up", "Max ₹5,000", "Up to ₹5,00,000"),
        Triple("Fleet Trucks & Drivers", "1 Truck · 1 Driver", "Unlimited"),
        Triple("Empty Return Truck Posts", "Max 1 listing", "Unlimited")
    )
}
