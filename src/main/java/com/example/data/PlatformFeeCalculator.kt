/*
 * Computes how a freight fare divides into platform fee, TDS and carrier payout, all in whole
 * rupees. calculate clamps every config input, sizes the fee, then splits it between shipper and
 * carrier by PlatformFeeMode. resolveForTrip either replays the stored figures of a settled trip
 * or falls back to calculate with the live config. feeFieldsMap turns a breakdown into a map whose
 * keys match the TripRecord properties that resolveForTrip reads back.
 */
package com.example.data

import java.util.Locale

object PlatformFeeCalculator {

    /**
     * Negatives show as 0%. Whole values drop their decimals; other values round to two places and
     * lose trailing zeros, so 2.0 gives "2%", 2.5 gives "2.5%" and 2.004 gives "2%".
     */
    fun formatPercent(value: Double): String {
        val safe = value.coerceAtLeast(0.0)
        return if (safe % 1.0 == 0.0) {
            "${safe.toInt()}%"
        } else {
            String.format(Locale.ENGLISH, "%.2f", safe).trimEnd('0').trimEnd('.') + "%"
        }
    }

    fun calculate(grossFreight: Long, config: SystemConfig): PlatformFeeBreakdown {
        // Every input is clamped first, so no config value can produce a fee above 25% or a
        // negative amount.
        val gross = grossFreight.coerceIn(1L, 10_000_000L)
        val percent = config.platformFeePercent.coerceIn(0.0, 25.0)
        val tdsPct = config.tdsPercent.coerceIn(0.0, 20.0)
        val mode = PlatformFeeMode.fromApi(config.platformFeeMode)
        val minFee = config.platformFeeMinInr.coerceIn(0L, 50_000L)
        val maxFee = config.platformFeeMaxInr.coerceIn(0L, 500_000L)

        // The fee rounds to the nearest rupee; 2% of 10,000 is 200. The minimum applies only when
        // a percentage is set, and the maximum only when it is positive.
        var rawFee = kotlin.math.round(gross * (percent / 100.0)).toLong().coerceAtLeast(0L)
        if (percent > 0 && minFee > 0 && rawFee < minFee) {
            rawFee = minFee
        }
        if (maxFee > 0 && rawFee > maxFee) {
            rawFee = maxFee
        }
        // The fee is capped at gross minus one, so the fee can never take the whole fare.
        rawFee = rawFee.coerceAtMost((gross - 1L).coerceAtLeast(0L))

        val (shipperFee, carrierFee) = when (mode) {
            PlatformFeeMode.SHIPPER_ADDON -> rawFee to 0L
            PlatformFeeMode.CARRIER_DEDUCTION -> 0L to rawFee
            // The odd rupee goes to the carrier, so a fee of 201 gives the shipper 100 and the
            // carrier 101.
            PlatformFeeMode.SPLIT_50_50 -> {
                val shipperPortion = rawFee / 2
                val carrierPortion = rawFee - shipperPortion
                shipperPortion to carrierPortion
            }
        }

        // TDS is taken on the full gross but capped so gross minus carrier fee minus TDS stays at
        // least one. With gross 10,000, carrier fee 100 and 1% TDS, TDS is 100 and the payout is
        // 9,800.
        val tdsAmount = kotlin.math.round(gross * (tdsPct / 100.0))
            .toLong()
            .coerceIn(0L, (gross - carrierFee - 1L).coerceAtLeast(0L))
        val netCarrierPayout = (gross - carrierFee - tdsAmount).coerceAtLeast(1L)
        // The shipper pays the gross plus their share of the fee, capped at 100,000,000.
        val shipperDebitTotal = (gross + shipperFee).coerceAtMost(100_000_000L)

        return PlatformFeeBreakdown(
            grossFreight = gross,
            platformFeePercent = percent,
            feeMode = mode,
            totalPlatformFee = shipperFee + carrierFee,
            shipperFeeAmount = shipperFee,
            carrierFeeAmount = carrierFee,
            shipperEscrowTotal = shipperDebitTotal,
            tdsPercent = tdsPct,
            tdsAmount = tdsAmount,
            netCarrierPayout = netCarrierPayout,
            isLockedFromSettlement = false
        )
    }

    fun resolveForTrip(trip: TripRecord?, config: SystemConfig): PlatformFeeBreakdown {
        // A null trip uses a fixed fallback gross.
        val gross = trip?.totalFare?.coerceAtLeast(1L) ?: 14_800L
        // A trip counts as settled only when its escrow is released and its stored payout is
        // positive; otherwise fees are recomputed from the current config.
        if (trip != null &&
            trip.escrowReleased &&
            trip.netCarrierPayout > 0L
        ) {
            // Stored amounts are returned as they are, with settled set to true. If the split
            // amounts sum to zero while a non-zero percent was stored, the stored total fee is
            // used instead.
            return PlatformFeeBreakdown(
                grossFreight = gross,
                platformFeePercent = trip.platformFeePercent.coerceIn(0.0, 25.0),
                feeMode = PlatformFeeMode.fromApi(trip.platformFeeMode),
                totalPlatformFee = (trip.shipperFeeAmount + trip.carrierFeeAmount)
                    .takeIf { it > 0 || trip.platformFeePercent == 0.0 } ?: trip.platformFeeAmount,
                shipperFeeAmount = trip.shipperFeeAmount,
                carrierFeeAmount = trip.carrierFeeAmount,
                shipperEscrowTotal = gross + trip.shipperFeeAmount,
                tdsPercent = trip.tdsPercent.coerceIn(0.0, 20.0),
                tdsAmount = trip.tdsAmount,
                netCarrierPayout = trip.netCarrierPayout.coerceIn(1L, gross),
                isLockedFromSettlement = true
            )
        }
        return calculate(gross, config)
    }

    /**
     * The keys match the TripRecord property names that resolveForTrip reads, so the fields map
     * back to the same names.
     */
    fun feeFieldsMap(breakdown: PlatformFeeBreakdown): Map<String, Any> = mapOf(
        "platformFeePercent" to breakdown.platformFeePercent,
        "platformFeeMode" to breakdown.feeMode.apiValue,
        "platformFeeAmount" to breakdown.totalPlatformFee,
        "shipperFeeAmount" to breakdown.shipperFeeAmount,
        "carrierFeeAmount" to breakdown.carrierFeeAmount,
        "tdsPercent" to breakdown.tdsPercent,
        "tdsAmount" to breakdown.tdsAmount,
        "netCarrierPayout" to breakdown.netCarrierPayout
    )
}
