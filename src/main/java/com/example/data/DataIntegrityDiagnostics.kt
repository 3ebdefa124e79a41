/*
 * Collapses lists of trips, loads, marketplace loads, carrier bids and return-truck posts into one
 * survivor per matching group, and returns the discarded records alongside as a DeduplicationPlan.
 * Each plan function builds a normalized string signature per record and groups records in a
 * LinkedHashMap, so groups keep first-seen order. It then sorts each group with that type's winner
 * comparator, keeps the first and marks the rest as duplicates. The normalizers and status-rank
 * tables are shared by all comparators and signatures. The same normalization drives the
 * pre-insert checks for bookings and return trucks, and the generator for new trip ids and codes.
 */
package com.example.data

import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

/**
 * Data-integrity helpers: winner picking, deduplication planners, trip id and code generation,
 * and booking duplicate checks.
 */
object DataIntegrityDiagnostics {
    /**
     * Matches any run of whitespace, including tabs and newlines, so both normalizers treat mixed
     * spacing alike.
     */
    private val whitespaceRegex = Regex("\\s+")
    // Safe alphanumeric / underscore / hyphen document ids
    private val validFirestoreIdRegex = Regex("^[a-zA-Z0-9_\\-]+$")

    /** Canonical key for fuzzy matching (case, repeated spaces). */
    fun normalizeKey(value: String): String =
        value.trim().lowercase(Locale.ENGLISH).replace(whitespaceRegex, " ")

    /**
     * Removes all whitespace instead of collapsing it, so " #tw- 12 " and "#TW-12" both become
     * "#TW-12".
     */
    fun normalizeTripCode(code: String): String =
        code.trim().uppercase(Locale.ENGLISH).replace(whitespaceRegex, "")

    /**
     * A missing createdAt maps to Long.MAX_VALUE, so in the oldest-first tie-breaks below a record
     * without a timestamp always loses to one that has it.
     */
    private fun timestampSeconds(ts: Timestamp?): Long = ts?.seconds ?: Long.MAX_VALUE

    /**
     * Unknown or blank statuses rank 0, below BIDDING, so any recognized status wins over them.
     */
    private fun tripStatusRank(status: String): Int = when (status.trim().uppercase(Locale.ENGLISH)) {
        "DELIVERED" -> 3
        "IN_TRANSIT" -> 2
        "BIDDING" -> 1
        else -> 0
    }

    private fun loadStatusRank(status: String): Int = when (status.trim().uppercase(Locale.ENGLISH)) {
        "ACCEPTED" -> 3
        "BID_SUBMITTED" -> 2
        "AVAILABLE" -> 1
        else -> 0
    }

    /**
     * DECLINED still ranks above an unrecognized status.
     */
    private fun bidStatusRank(status: String): Int = when (status.trim().uppercase(Locale.ENGLISH)) {
        "ACCEPTED" -> 4
        "COUNTERED" -> 3
        "OPEN" -> 2
        "DECLINED" -> 1
        else -> 0
    }

    /**
     * Trip winner: higher status rank → escrow released → POD submitted → oldest createdAt → lowest ID.
     */
    private fun tripWinnerCompare(a: TripRecord, b: TripRecord): Int {
        // Arguments are swapped (b before a) so a higher rank sorts first. For example, a
        // DELIVERED trip (3) beats a BIDDING trip (1) regardless of escrow or POD.
        var cmp = tripStatusRank(b.status).compareTo(tripStatusRank(a.status))
        if (cmp != 0) return cmp
        // Boolean ordering puts false before true, so the reversed comparison puts records with
        // escrowReleased = true first; the POD step works the same way.
        cmp = b.escrowReleased.compareTo(a.escrowReleased)
        if (cmp != 0) return cmp
        cmp = b.podSubmitted.compareTo(a.podSubmitted)
        if (cmp != 0) return cmp
        // Not reversed, so the smaller (older) seconds value wins.
        cmp = timestampSeconds(a.createdAt).compareTo(timestampSeconds(b.createdAt))
        if (cmp != 0) return cmp
        // Final tie-break on id keeps the winner deterministic when every other field is equal.
        return a.id.compareTo(b.id)
    }

    private val tripWinnerComparator: Comparator<TripRecord> = Comparator { a, b -> tripWinnerCompare(a, b) }

    /** Load winner: status rank → higher bid amount → oldest → lowest ID. */
    private fun loadWinnerCompare(a: LoadItem, b: LoadItem): Int {
        var cmp = loadStatusRank(b.status).compareTo(loadStatusRank(a.status))
        if (cmp != 0) return cmp
        // Reversed so the larger bid amount wins; equal amounts fall through to age.
        cmp = b.myBidAmount.compareTo(a.myBidAmount)
        if (cmp != 0) return cmp
        cmp = timestampSeconds(a.createdAt).compareTo(timestampSeconds(b.createdAt))
        if (cmp != 0) return cmp
        return a.id.compareTo(b.id)
    }

    private val loadWinnerComparator: Comparator<LoadItem> = Comparator { a, b -> loadWinnerCompare(a, b) }

    /** Bid winner: status rank (ACCEPTED → COUNTERED → OPEN → DECLINED) → has counter fare → oldest → lowest ID. */
    private fun bidWinnerCompare(a: CarrierBid, b: CarrierBid): Int {
        var cmp = bidStatusRank(b.status).compareTo(bidStatusRank(a.status))
        if (cmp != 0) return cmp
        // Only the presence of a positive counter fare matters here, not its size.
        cmp = (b.counterFare > 0L).compareTo(a.counterFare > 0L)
        if (cmp != 0) return cmp
        cmp = timestampSeconds(a.createdAt).compareTo(timestampSeconds(b.createdAt))
        if (cmp != 0) return cmp
        return a.id.compareTo(b.id)
    }

    private val bidWinnerComparator: Comparator<CarrierBid> = Comparator { a, b -> bidWinnerCompare(a, b) }

    /** Return-truck winner: oldest createdAt → lowest ID. */
    private fun returnTruckWinnerCompare(a: ReturnTruckPost, b: ReturnTruckPost): Int {
        // Return-truck posts carry no status in this ranking, so age alone decides, then id.
        val cmp = timestampSeconds(a.createdAt).compareTo(timestampSeconds(b.createdAt))
        if (cmp != 0) return cmp
        return a.id.compareTo(b.id)
    }

    private val returnTruckWinnerComparator: Comparator<ReturnTruckPost> =
        Comparator { a, b -> returnTruckWinnerCompare(a, b) }

    /**
     * Two-pass marketplace dedup:
     * 1. Exact `tripCode` match
     * 2. Fuzzy spec match **only** among BIDDING trips
     */
    fun planTripDeduplication(trips: List<TripRecord>): DeduplicationPlan<TripRecord> {
        // Zero or one record cannot contain duplicates, so the input list is returned unchanged as
        // the survivors.
        if (trips.size <= 1) return DeduplicationPlan(trips, emptyList())

        val survivors = mutableListOf<TripRecord>()
        val duplicates = mutableListOf<TripRecord>()

        // Pass 1 — exact tripCode
        val byCode = LinkedHashMap<String, MutableList<TripRecord>>()
        trips.forEach { trip ->
            val code = normalizeTripCode(trip.tripCode)
            // A trip with a blank code is keyed by its own id, so pass 1 never merges it with
            // another trip unless they share that id. The "code:" and "id:" prefixes keep the two
            // key kinds from colliding.
            val key = if (code.isNotEmpty()) "code:$code" else "id:${trip.id}"
            byCode.getOrPut(key) { mutableListOf() }.add(trip)
        }
        // Each group keeps its comparator winner. The losers go to duplicates and do not take part
        // in pass 2.
        byCode.values.forEach { group ->
            val sorted = group.sortedWith(tripWinnerComparator)
            survivors.add(sorted.first())
            if (sorted.size > 1) duplicates.addAll(sorted.drop(1))
        }

        // Pass 2 — fuzzy spec only for BIDDING survivors
        val afterCode = survivors.toList()
        survivors.clear()
        // Only pass-1 survivors reach pass 2. Non-BIDDING trips are kept as they are, so trips
        // that have progressed are never merged by spec.
        val biddingCandidates = afterCode.filter { it.status.equals("BIDDING", ignoreCase = true) }
        val nonBiddingCandidates = afterCode.filterNot { it.status.equals("BIDDING", ignoreCase = true) }
        survivors.addAll(nonBiddingCandidates)

        val bySpec = LinkedHashMap<String, MutableList<TripRecord>>()
        biddingCandidates.forEach { trip ->
            val sig = listOf(
                normalizeKey(trip.origin),
                normalizeKey(trip.destination),
                normalizeKey(trip.vehicleType),
                normalizeKey(trip.scheduleSlot),
                normalizeKey(trip.goodsCategory),
                trip.totalFare.toString()
            ).joinToString("|")
            // BIDDING trips with different codes but the same route, vehicle, slot, goods and fare
            // land in one group, for example codes "#TW-1" and "#TW-2" with identical specs.
            bySpec.getOrPut(sig) { mutableListOf() }.add(trip)
        }
        bySpec.values.forEach { group ->
            val sorted = group.sortedWith(tripWinnerComparator)
            survivors.add(sorted.first())
            if (sorted.size > 1) duplicates.addAll(sorted.drop(1))
        }

        // Survivors are listed newest first. Here a missing createdAt counts as 0, so such records
        // come last. distinctBy drops repeated ids from the discard list.
        return DeduplicationPlan(
            survivors.sortedByDescending { it.createdAt?.seconds ?: 0L },
            duplicates.distinctBy { it.id }
        )
    }

    fun planLoadDeduplication(loads: List<LoadItem>): DeduplicationPlan<LoadItem> {
        if (loads.size <= 1) return DeduplicationPlan(loads, emptyList())

        val survivors = mutableListOf<LoadItem>()
        val duplicates = mutableListOf<LoadItem>()

        val groupMap = LinkedHashMap<String, MutableList<LoadItem>>()
        loads.forEach { load ->
            val hasMarketplaceCode = load.marketplaceBacked && load.tripCode.isNotBlank()
            // The "mkt:" prefix keeps code keys apart from the pipe-joined spec keys in the same
            // map.
            val signature = if (hasMarketplaceCode) {
                "mkt:${normalizeTripCode(load.tripCode)}"
            } else {
                listOf(
                    normalizeKey(load.shipperName),
                    normalizeKey(load.originCity),
                    normalizeKey(load.originHub),
                    normalizeKey(load.destinationCity),
                    normalizeKey(load.destinationHub),
                    normalizeKey(load.cargoType),
                    normalizeKey(load.weightTons),
                    normalizeKey(load.vehicleReq),
                    load.offerAmount.toString()
                ).joinToString("|")
            }
            groupMap.getOrPut(signature) { mutableListOf() }.add(load)
        }

        groupMap.values.forEach { group ->
            val sorted = group.sortedWith(loadWinnerComparator)
            survivors.add(sorted.first())
            if (sorted.size > 1) duplicates.addAll(sorted.drop(1))
        }

        // Output order puts marketplace-backed loads first, then newest, then the higher offer.
        return DeduplicationPlan(
            survivors.sortedWith(
                compareByDescending<LoadItem> { it.marketplaceBacked }
                    .thenByDescending { it.createdAt?.seconds ?: 0L }
                    .thenByDescending { it.offerAmount }
            ),
            duplicates.distinctBy { it.id }
        )
    }

    private fun marketplaceLoadWinnerCompare(a: MarketplaceLoad, b: MarketplaceLoad): Int {
        // Trip status outranks the load's own status. A load whose trip is DELIVERED wins even if
        // its load status ranks lower.
        var cmp = tripStatusRank(b.tripStatus).compareTo(tripStatusRank(a.tripStatus))
        if (cmp != 0) return cmp
        cmp = loadStatusRank(b.status).compareTo(loadStatusRank(a.status))
        if (cmp != 0) return cmp
        cmp = timestampSeconds(a.createdAt).compareTo(timestampSeconds(b.createdAt))
        if (cmp != 0) return cmp
        return a.id.compareTo(b.id)
    }

    private val marketplaceLoadWinnerComparator: Comparator<MarketplaceLoad> =
        Comparator { a, b -> marketplaceLoadWinnerCompare(a, b) }

    fun planMarketplaceLoadDeduplication(loads: List<MarketplaceLoad>): DeduplicationPlan<MarketplaceLoad> {
        if (loads.size <= 1) return DeduplicationPlan(loads, emptyList())

        val survivors = mutableListOf<MarketplaceLoad>()
        val duplicates = mutableListOf<MarketplaceLoad>()

        val groupMap = LinkedHashMap<String, MutableList<MarketplaceLoad>>()
        loads.forEach { load ->
            val code = normalizeTripCode(load.tripCode)
            // As with trips, loads with no code are keyed by id and never merged with other loads.
            val signature = if (code.isNotEmpty()) "code:$code" else "id:${load.id}"
            groupMap.getOrPut(signature) { mutableListOf() }.add(load)
        }

        groupMap.values.forEach { group ->
            val sorted = group.sortedWith(marketplaceLoadWinnerComparator)
            survivors.add(sorted.first())
            if (sorted.size > 1) duplicates.addAll(sorted.drop(1))
        }

        return DeduplicationPlan(
            survivors.sortedByDescending { it.createdAt?.seconds ?: 0L },
            duplicates.distinctBy { it.id }
        )
    }

    fun planBidDeduplication(bids: List<CarrierBid>): DeduplicationPlan<CarrierBid> {
        if (bids.size <= 1) return DeduplicationPlan(bids, emptyList())

        val survivors = mutableListOf<CarrierBid>()
        val duplicates = mutableListOf<CarrierBid>()

        val groupMap = LinkedHashMap<String, MutableList<CarrierBid>>()
        // Bids match only when the trip code, the carrier name (case and spacing ignored) and the
        // exact quoted fare all agree. The same carrier with a different fare stays a separate
        // bid.
        bids.forEach { bid ->
            val signature = listOf(
                normalizeTripCode(bid.tripCode),
                normalizeKey(bid.carrierName),
                bid.quotedFare.toString()
            ).joinToString("|")
            groupMap.getOrPut(signature) { mutableListOf() }.add(bid)
        }

        groupMap.values.forEach { group ->
            val sorted = group.sortedWith(bidWinnerComparator)
            survivors.add(sorted.first())
            if (sorted.size > 1) duplicates.addAll(sorted.drop(1))
        }

        // Unlike the other plans, the bid survivors are ordered cheapest quote first.
        return DeduplicationPlan(
            survivors.sortedBy { it.quotedFare },
            duplicates.distinctBy { it.id }
        )
    }

    fun planReturnTruckDeduplication(posts: List<ReturnTruckPost>): DeduplicationPlan<ReturnTruckPost> {
        if (posts.size <= 1) return DeduplicationPlan(posts, emptyList())

        val survivors = mutableListOf<ReturnTruckPost>()
        val duplicates = mutableListOf<ReturnTruckPost>()

        val groupMap = LinkedHashMap<String, MutableList<ReturnTruckPost>>()
        // The date is compared as a normalized string, so two spellings of the same day are
        // treated as different posts.
        posts.forEach { post ->
            val signature = listOf(
                normalizeKey(post.originCity),
                normalizeKey(post.destinationCity),
                normalizeKey(post.vehicleType),
                normalizeKey(post.availableDate),
                post.expectedRate.toString()
            ).joinToString("|")
            groupMap.getOrPut(signature) { mutableListOf() }.add(post)
        }

        groupMap.values.forEach { group ->
            val sorted = group.sortedWith(returnTruckWinnerComparator)
            survivors.add(sorted.first())
            if (sorted.size > 1) duplicates.addAll(sorted.drop(1))
        }

        return DeduplicationPlan(
            survivors.sortedByDescending { it.createdAt?.seconds ?: 0L },
            duplicates.distinctBy { it.id }
        )
    }

    /**
     * Random trip document id + visible code that collide with no existing trip;
     * falls back to a clock-based suffix after 120 random attempts.
     */
    fun generateUniqueTripIdAndCode(existingTrips: List<TripRecord>): Pair<String, String> {
        // Existing codes are normalized once, so candidates are compared in the same uppercase,
        // space-free form.
        val existingIds = existingTrips.map { it.id }.toSet()
        val existingCodes = existingTrips.map { normalizeTripCode(it.tripCode) }.toSet()
        // Each attempt draws a five-digit suffix and uses it for both the id and the code, so the
        // two always share the same number.
        repeat(120) {
            val suffix = Random.nextInt(10000, 99999)
            val candidateId = "trip_tw_$suffix"
            val candidateCode = "#TW-$suffix"
            // A candidate is accepted only if neither its id nor its code is already taken; a
            // clash on either one rejects it.
            if (candidateId !in existingIds && normalizeTripCode(candidateCode) !in existingCodes) {
                if (validFirestoreIdRegex.matches(candidateId)) {
                    return candidateId to candidateCode
                }
            }
        }
        // The fallback suffix is the current milliseconds folded into 100000..999999, a six-digit
        // range that the five-digit random suffixes above never produce.
        var suffix = System.currentTimeMillis() % 900000 + 100000
        // The loop steps upward until both id and code are free. It ends because the existing sets
        // are finite.
        while ("trip_tw_$suffix" in existingIds || normalizeTripCode("#TW-$suffix") in existingCodes) {
            suffix += 1
        }
        return "trip_tw_$suffix" to "#TW-$suffix"
    }

    /** Finds a BIDDING trip with the same booking details. */
    fun findDuplicateActiveBooking(
        existingTrips: List<TripRecord>,
        origin: String,
        destination: String,
        vehicleType: String,
        scheduleSlot: String,
        goodsCategory: String,
        totalFare: Long
    ): TripRecord? {
        // The inputs are normalized once outside the scan, and each trip's fields are normalized
        // per comparison.
        val normOrigin = normalizeKey(origin)
        val normDest = normalizeKey(destination)
        val normVeh = normalizeKey(vehicleType)
        val normSlot = normalizeKey(scheduleSlot)
        val normGoods = normalizeKey(goodsCategory)
        // Returns the first matching trip in list order, or null. Only BIDDING trips count, and
        // the fare must match exactly.
        return existingTrips.firstOrNull { trip ->
            trip.status.equals("BIDDING", ignoreCase = true) &&
                normalizeKey(trip.origin) == normOrigin &&
                normalizeKey(trip.destination) == normDest &&
                normalizeKey(trip.vehicleType) == normVeh &&
                normalizeKey(trip.scheduleSlot) == normSlot &&
                normalizeKey(trip.goodsCategory) == normGoods &&
                trip.totalFare == totalFare
        }
    }

    /**
     * Matches on the same fields as the return-truck plan's signature, so a post this check
     * accepts would not be grouped with an existing one at insert time.
     */
    fun isDuplicateReturnTruck(
        existingPosts: List<ReturnTruckPost>,
        originCity: String,
        destinationCity: String,
        vehicleType: String,
        availableDate: String,
        expectedRate: Long
    ): Boolean {
        val normOrigin = normalizeKey(originCity)
        val normDest = normalizeKey(destinationCity)
        val normVehicle = normalizeKey(vehicleType)
        val normDate = normalizeKey(availableDate)
        // Any existing post matches here, whatever its age or state.
        return existingPosts.any { post ->
            normalizeKey(post.originCity) == normOrigin &&
                normalizeKey(post.destinationCity) == normDest &&
                normalizeKey(post.vehicleType) == normVehicle &&
                normalizeKey(post.availableDate) == normDate &&
                post.expectedRate == expectedRate
        }
    }

    /**
     * Formats with an English two-digit day, abbreviated month and 12-hour time with AM/PM, using
     * the JVM default time zone. A new formatter is built per call, so no SimpleDateFormat
     * instance is shared.
     */
    fun formatScanTimestamp(now: Date = Date()): String =
        SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(now)
}
