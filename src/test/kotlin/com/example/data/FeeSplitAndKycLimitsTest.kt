/*
 * Checks the fee arithmetic of PlatformFeeCalculator and the refusals of KycAccessPolicy with
 * plain values, no Android or network. cfg builds each fee policy, and the expected figures are
 * worked out by hand from the fare, the percent and the mode. For the policy checks, a null result
 * means allowed and a non-null one is a refusal carrying a badge and status.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The platform fee split rules (PlatformFeeCalculator) and the non-KYC limits (KycAccessPolicy). */
class FeeSplitAndKycLimitsTest {
    /**
     * A min or max of 0 puts no floor or cap on the fee, as the 500 floor and 150 cap cases show;
     * TDS is fixed at 1%.
     */
    private fun cfg(mode: PlatformFeeMode, pct: Double = 2.0, min: Long = 0, max: Long = 0) =
        SystemConfig(platformFeePercent = pct, platformFeeMode = mode.apiValue, platformFeeMinInr = min, platformFeeMaxInr = max, tdsPercent = 1.0)

    @Test fun feeModesSplitTheFeeBetweenShipperEscrowAndCarrierPayout() {
        // 2% of 10,000 is 200, taken from the carrier; the shipper escrows just the fare; TDS is
        // 100; payout is 10,000 − 200 − 100 = 9,700.
        val carrier = PlatformFeeCalculator.calculate(10_000, cfg(PlatformFeeMode.CARRIER_DEDUCTION))
        assertEquals(listOf(0L, 200L, 10_000L, 100L, 9_700L),
            listOf(carrier.shipperFeeAmount, carrier.carrierFeeAmount, carrier.shipperEscrowTotal, carrier.tdsAmount, carrier.netCarrierPayout))
        // The same 200 is added on the shipper's side, so escrow is 10,200 and the carrier gets
        // 10,000 − 100 TDS = 9,900.
        val shipper = PlatformFeeCalculator.calculate(10_000, cfg(PlatformFeeMode.SHIPPER_ADDON))
        assertEquals(listOf(200L, 0L, 10_200L, 9_900L),
            listOf(shipper.shipperFeeAmount, shipper.carrierFeeAmount, shipper.shipperEscrowTotal, shipper.netCarrierPayout))
        // 2% of 10,050 is 201: the odd rupee goes to the carrier.
        val split = PlatformFeeCalculator.calculate(10_050, cfg(PlatformFeeMode.SPLIT_50_50))
        // Shipper pays 100, carrier 101, and escrow is 10,050 + 100 = 10,150.
        assertEquals(listOf(100L, 101L, 201L, 10_150L),
            listOf(split.shipperFeeAmount, split.carrierFeeAmount, split.totalPlatformFee, split.shipperEscrowTotal))
    }

    @Test fun feeFloorCapAndClampsApply() {
        // A 500 floor lifts the 200 fee; a 150 cap lowers it.
        assertEquals(500L, PlatformFeeCalculator.calculate(10_000, cfg(PlatformFeeMode.CARRIER_DEDUCTION, min = 500)).totalPlatformFee)
        assertEquals(150L, PlatformFeeCalculator.calculate(10_000, cfg(PlatformFeeMode.CARRIER_DEDUCTION, max = 150)).totalPlatformFee)
        // A 0% policy charges no fee even with a floor; a 60% policy is held at 25%.
        assertEquals(0L, PlatformFeeCalculator.calculate(10_000, cfg(PlatformFeeMode.CARRIER_DEDUCTION, pct = 0.0, min = 500)).totalPlatformFee)
        // 60% is held at 25%, and 25% of 10,000 is 2,500.
        assertEquals(2_500L, PlatformFeeCalculator.calculate(10_000, cfg(PlatformFeeMode.CARRIER_DEDUCTION, pct = 60.0)).totalPlatformFee)
        // The fee never takes the whole fare, and the payout stays at least one rupee.
        val tiny = PlatformFeeCalculator.calculate(2, cfg(PlatformFeeMode.CARRIER_DEDUCTION, min = 500))
        assertEquals(1L, tiny.totalPlatformFee)
        assertTrue(tiny.netCarrierPayout >= 1)
    }

    @Test fun settledTripReplaysItsStoredFiguresAndOpenTripUsesLiveConfig() {
        // escrowReleased = true marks this trip as settled, so its own fee, payout and mode are
        // reused.
        val settled = TripRecord(totalFare = 20_000, escrowReleased = true, netCarrierPayout = 19_400, carrierFeeAmount = 400,
            platformFeePercent = 2.0, tdsAmount = 200, platformFeeMode = PlatformFeeMode.CARRIER_DEDUCTION.apiValue)
        val live = cfg(PlatformFeeMode.SHIPPER_ADDON, pct = 5.0)
        // The live policy (5% shipper add-on) would give different figures; the replay must ignore
        // it.
        val replay = PlatformFeeCalculator.resolveForTrip(settled, live)
        assertTrue(replay.isLockedFromSettlement)
        assertEquals(listOf(400L, 19_400L, PlatformFeeMode.CARRIER_DEDUCTION), listOf(replay.totalPlatformFee, replay.netCarrierPayout, replay.feeMode))
        // Still open, the trip takes the live policy: 5% of 20,000 = 1,000 on top, so escrow is
        // 21,000.
        val open = PlatformFeeCalculator.resolveForTrip(settled.copy(escrowReleased = false), live)
        assertEquals(listOf(1_000L, 21_000L, false), listOf(open.shipperFeeAmount, open.shipperEscrowTotal, open.isLockedFromSettlement))
    }

    @Test fun nonKycAccountsMeetMoneyLimitsWhileVerifiedAndAdminsDoNot() {
        val p = KycAccessPolicy
        val none = KycStatus.NOT_STARTED
        // 25,000 is the largest booking allowed without KYC, and one active trip is fine.
        assertNull(p.checkBookingAllowed(false, none, 25_000, 1))
        assertEquals("MAX ₹25,000 WITHOUT KYC", p.checkBookingAllowed(false, none, 25_001, 0)?.limitBadge)
        // The last argument counts active trips; at 2 the booking is refused even for a small
        // fare.
        assertEquals("MAX 2 ACTIVE TRIPS", p.checkBookingAllowed(false, none, 10_000, 2)?.limitBadge)
        // An application pending review is still held to the non-KYC limit.
        assertNotNull(p.checkBidOrCounterAllowed(false, KycStatus.PENDING_REVIEW, 25_001))
        assertNotNull(p.checkAcceptBidAllowed(false, none, 30_000))
        // FASTag top-ups have their own bound: 5,000 passes, 5,001 does not.
        assertNull(p.checkFastagTopupAllowed(false, none, 5_000))
        assertNotNull(p.checkFastagTopupAllowed(false, none, 5_001))
        assertNotNull(p.checkWalletRechargeAllowed(false, none, 25_001))
        assertNotNull(p.checkPodEscrowSettlementAllowed(false, none))
        assertNotNull(p.checkWalletWithdrawAllowed(false, KycStatus.REJECTED))
        // Verified KYC lifts both the amount and the trip-count limits.
        assertNull(p.checkBookingAllowed(false, KycStatus.VERIFIED, 900_000, 9))
        // With the first argument true (the admin case by the test name), withdrawal is allowed
        // without KYC.
        assertNull(p.checkWalletWithdrawAllowed(true, none))
    }

    @Test fun fleetAndReturnTruckCountsAndFraudFreeze() {
        val p = KycAccessPolicy
        val none = KycStatus.NOT_STARTED
        // Without KYC a first vehicle is allowed but a second is refused.
        assertNull(p.checkAddFleetVehicleAllowed(false, none, 0, false))
        assertNotNull(p.checkAddFleetVehicleAllowed(false, none, 1, false))
        // With the fourth argument true, even 3 existing vehicles pass.
        assertNull(p.checkAddFleetVehicleAllowed(false, none, 3, true))
        assertNotNull(p.checkAddFleetDriverAllowed(false, none, 1, false))
        assertNotNull(p.checkPostReturnTruckAllowed(false, none, 1))
        // A fraud hold freezes even a small action and reports its own status.
        val frozen = p.checkFastagTopupAllowed(false, KycStatus.FLAGGED_FRAUD, 100)
        assertEquals(KycStatus.FLAGGED_FRAUD, frozen?.kycStatus)
        assertEquals("FRAUD HOLD · FROZEN", frozen?.limitBadge)
        // The admin flag lifts even the fraud freeze for a large top-up.
        assertNull(p.checkFastagTopupAllowed(true, KycStatus.FLAGGED_FRAUD, 100_000))
    }
}
