/*
 * The app's data layer over Firestore. Observers are cold flows over snapshot listeners, joined
 * through the *Flow / *Collector classes of this package; writes are suspend functions returning
 * Result. Collections follow the appendix of AppAnalysisPdfEngine: users/{uid} with the trips,
 * bids, loads, fleetVehicles, fleetDrivers and walletTransactions subcollections, marketplaceLoads,
 * marketplaceBids, returnTrucks, liveTracking/{tripId}, kycVerifications/{uid}, whatsappAlerts,
 * systemConfig/global, platformFeeLedger, roleInvites/{email}, adminGrants/{uid}, auditLogs,
 * walletRequests, passwordRecoveryRequests and emailNotifications.
 */
package com.example.data

import android.content.Context
import com.example.R
import com.example.ui.formatInr
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import kotlin.random.Random

class TruckwalaRepository(
    private val firestore: FirebaseFirestore,
    private val applicationContext: Context,
) {
    private fun col(name: String) = firestore.collection(name)
    private fun user(uid: String) = col("users").document(uid)
    private fun userCol(uid: String, sub: String) = user(uid).collection(sub)
    private fun trips(uid: String) = userCol(uid, "trips")
    private val marketplace get() = col("marketplaceLoads")
    private val invites get() = col("roleInvites")
    private val grants get() = col("adminGrants")
    private val configDoc get() = col("systemConfig").document("global")

    private fun actorUid() = Firebase.auth.currentUser?.uid.orEmpty()
    private fun actorEmail() = Firebase.auth.currentUser?.email.orEmpty()

    private suspend inline fun <reified T : Any> Query.list(): List<T> =
        get().await().toObjects(T::class.java, ServerTimestampBehavior.ESTIMATE)

    private suspend inline fun <reified T : Any> DocumentReference.read(): T? =
        get().await().toObject(T::class.java, ServerTimestampBehavior.ESTIMATE)

    private inline fun <reified T : Any> Query.watch(crossinline sort: (List<T>) -> List<T> = { it }): Flow<List<T>> =
        snapshots().map { sort(it.toObjects(T::class.java, ServerTimestampBehavior.ESTIMATE)) }

    /** Logs a failing listener through handleFirestoreError and passes the error on. */
    private fun <T> Flow<T>.logged(path: String): Flow<T> =
        catch { handleFirestoreError(it, OperationType.LIST, path); throw it }

    /**
     * Runs one write job. Rule failures (require/check/error) come back as their message; other
     * failures are logged through handleFirestoreError first.
     */
    private suspend fun <T> attempt(op: OperationType, path: String, block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (e !is IllegalArgumentException && e !is IllegalStateException) handleFirestoreError(e, op, path)
        Result.failure(e)
    }

    private suspend fun loadConfig(): SystemConfig = configDoc.read<SystemConfig>() ?: SystemConfig()

    private fun refCode(prefix: String) = "$prefix-${Random.nextInt(100000, 1000000)}"

    private suspend fun audit(action: String, targetId: String, summary: String) {
        runCatching {
            col("auditLogs").add(
                AuditLogEntry(actorUid = actorUid(), actorEmail = actorEmail(), action = action, targetId = targetId, summary = summary)
            ).await()
        }
    }

    /**
     * Moves money on a profile in one transaction (negative = debit) and books the wallet
     * passbook line; a balance may not go below zero.
     */
    private suspend fun moveBalance(uid: String, wallet: Long, fastag: Long, type: String, description: String, reference: String) {
        val ref = user(uid)
        val after = firestore.runTransaction { tx ->
            val profile = tx.get(ref).toObject(UserProfile::class.java) ?: error("User profile not found.")
            val newWallet = profile.walletBalance + wallet
            val newFastag = profile.fastagBalance + fastag
            require(newWallet >= 0 && newFastag >= 0) {
                "Insufficient Truckwala Wallet balance (₹${formatInr(profile.walletBalance)} available)."
            }
            tx.update(ref, mapOf("walletBalance" to newWallet, "fastagBalance" to newFastag, "updatedAt" to FieldValue.serverTimestamp()))
            newWallet
        }.await()
        if (wallet != 0L) {
            userCol(uid, "walletTransactions").add(
                WalletTransaction(userId = uid, type = type, amount = wallet, balanceAfter = after, description = description, referenceId = reference)
            ).await()
        }
    }

    private suspend fun setAdminGrant(uid: String, email: String, admin: Boolean) {
        val doc = grants.document(uid)
        if (admin) {
            doc.set(mapOf("uid" to uid, "email" to email, "grantedBy" to actorUid(), "grantedAt" to FieldValue.serverTimestamp())).await()
        } else {
            doc.delete().await()
        }
    }

    fun isCurrentUserBootstrappedAdmin(): Boolean =
        Firebase.auth.currentUser?.email?.let { normalizeEmailDocId(it) } == BOOTSTRAPPED_ADMIN_EMAIL

    // ── Users, roles, invites ─────────────────────────────────────────────

    fun observeProfile(uid: String): Flow<UserProfile> =
        ObserveProfileFlow(user(uid).snapshots()).logged("users/$uid")

    fun observeAdminGrant(uid: String): Flow<Boolean> =
        grants.document(uid).snapshots().map { it.exists() }.logged("adminGrants/$uid")

    /** Emits null when the email has no invite, is no valid address, or the read fails. */
    fun observeOwnRoleInvite(email: String): Flow<RoleInvite?> {
        val docId = normalizeEmailDocId(email) ?: return flowOf(null)
        return invites.document(docId).snapshots()
            .map { it.toObject(RoleInvite::class.java, ServerTimestampBehavior.ESTIMATE) }
            .catch { handleFirestoreError(it, OperationType.GET, "roleInvites/$docId"); emit(null) }
    }

    /**
     * Creates the profile on first sign-in and applies an invite that no account has taken yet
     * (role, status, balances); the bootstrapped admin email and admin invites get an admin grant.
     */
    suspend fun ensureInitialWorkspace(
        firebaseUserId: String,
        displayName: String,
        email: String,
        role: PortalRole,
        whatsappUpdatesEnabled: Boolean,
    ): Result<Unit> = attempt(OperationType.WRITE, "users/$firebaseUserId") {
        val ref = user(firebaseUserId)
        val exists = ref.get().await().exists()
        val inviteId = normalizeEmailDocId(email)
        val bootstrap = inviteId == BOOTSTRAPPED_ADMIN_EMAIL
        if (!exists) {
            ref.set(
                UserProfile(
                    userId = firebaseUserId,
                    displayName = displayName.trim(),
                    email = email.trim(),
                    role = (if (bootstrap) PortalRole.ADMIN else role).apiValue,
                    whatsappUpdates = whatsappUpdatesEnabled,
                )
            ).await()
        }
        val invite = inviteId?.let { invites.document(it).read<RoleInvite>() }
        if (invite != null && (!exists || invite.linkedUserId.isBlank())) {
            ref.update(
                mapOf(
                    "role" to invite.role,
                    "accountStatus" to invite.accountStatus,
                    "walletBalance" to invite.walletBalance,
                    "fastagBalance" to invite.fastagBalance,
                    "displayName" to invite.displayName.ifBlank { displayName.trim() },
                )
            ).await()
            invites.document(inviteId).update("linkedUserId", firebaseUserId).await()
        }
        if (bootstrap || invite?.role == PortalRole.ADMIN.apiValue) setAdminGrant(firebaseUserId, email, true)
    }

    suspend fun updateProfilePreferences(userId: String, displayName: String, whatsappEnabled: Boolean): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$userId") {
            user(userId).update(mapOf("displayName" to displayName, "whatsappUpdates" to whatsappEnabled, "updatedAt" to FieldValue.serverTimestamp())).await()
        }

    fun observeAllUsers(uid: String): Flow<List<UserProfile>> = UsersFlow(col("users").snapshots()).logged("users")

    fun observeAllRoleInvites(uid: String): Flow<List<RoleInvite>> = RoleInvitesFlow(invites.snapshots()).logged("roleInvites")

    /** Provisions a role by email; an existing account (linkedUserId) takes the role at once. */
    suspend fun adminCreateRoleInvite(
        displayName: String,
        email: String,
        targetRole: PortalRole,
        initialWallet: Long,
        initialFastag: Long,
        linkedUserId: String?,
    ): Result<Unit> = attempt(OperationType.CREATE, "roleInvites") {
        val docId = normalizeEmailDocId(email) ?: error("Enter a valid email address.")
        require(displayName.isNotBlank()) { "Enter the user's name." }
        invites.document(docId).set(
            RoleInvite(
                email = docId, displayName = displayName.trim(), role = targetRole.apiValue,
                walletBalance = initialWallet, fastagBalance = initialFastag,
                assignedBy = actorUid(), linkedUserId = linkedUserId.orEmpty(),
            )
        ).await()
        if (!linkedUserId.isNullOrBlank()) {
            user(linkedUserId).update(
                mapOf("role" to targetRole.apiValue, "displayName" to displayName.trim(), "walletBalance" to initialWallet, "fastagBalance" to initialFastag)
            ).await()
            setAdminGrant(linkedUserId, docId, targetRole == PortalRole.ADMIN)
        }
        audit("ROLE_INVITE", docId, "Provisioned ${targetRole.label} for ${displayName.trim()} ($docId)")
    }

    suspend fun adminUpdateManagedUser(
        entry: ManagedDirectoryUser,
        displayName: String,
        role: PortalRole,
        status: String,
        walletBalance: Long,
        fastagBalance: Long,
    ): Result<Unit> = attempt(OperationType.UPDATE, "users/${entry.userId}") {
        val fields = mapOf(
            "displayName" to displayName.trim(), "role" to role.apiValue, "accountStatus" to status,
            "walletBalance" to walletBalance, "fastagBalance" to fastagBalance,
        )
        entry.userId?.takeIf { it.isNotBlank() }?.let { uid ->
            user(uid).update(fields + ("updatedAt" to FieldValue.serverTimestamp())).await()
            setAdminGrant(uid, entry.email, role == PortalRole.ADMIN)
        }
        if (entry.hasRoleInvite) {
            normalizeEmailDocId(entry.email)?.let { invites.document(it).set(fields, SetOptions.merge()).await() }
        }
        audit("USER_UPDATE", entry.userId ?: entry.email, "${displayName.trim()}: ${role.label}, $status, wallet ₹$walletBalance, FASTag ₹$fastagBalance")
    }

    suspend fun adminDeleteManagedUser(entry: ManagedDirectoryUser): Result<Unit> =
        attempt(OperationType.DELETE, "users/${entry.userId}") {
            entry.userId?.takeIf { it.isNotBlank() }?.let { uid ->
                user(uid).delete().await()
                grants.document(uid).delete().await()
            }
            normalizeEmailDocId(entry.email)?.let { invites.document(it).delete().await() }
            audit("USER_DELETE", entry.userId ?: entry.email, "Removed ${entry.displayName} (${entry.email})")
        }

    // ── System config ─────────────────────────────────────────────────────

    fun observeSystemConfig(): Flow<SystemConfig> = ObserveSystemConfigFlow(configDoc.snapshots()).logged("systemConfig/global")

    /** Saves the policy; turning maintenance on or launching a new version queues notice emails. */
    suspend fun adminSaveSystemConfig(config: SystemConfig): Result<Unit> = attempt(OperationType.WRITE, "systemConfig/global") {
        val previous = loadConfig()
        configDoc.set(config.copy(updatedBy = actorEmail(), updatedAt = null)).await()
        val notice = when {
            config.maintenanceMode && !previous.maintenanceMode -> EmailNotificationType.SYSTEM_ANNOUNCEMENT to
                ("Scheduled Maintenance · ${config.maintenanceTitle.ifBlank { "Truckwala" }}" to
                    config.maintenanceMessage.ifBlank { "Truckwala is under maintenance." } + config.maintenanceEta.let { if (it.isBlank()) "" else " ETA: $it" })
            config.latestVersionCode > previous.latestVersionCode -> EmailNotificationType.APP_RELEASE to
                ("Truckwala v${config.latestVersionName} is live" to config.updateReleaseNotes.ifBlank { config.updateTitle.ifBlank { "A new version of Truckwala is available." } })
            else -> null
        }
        if (notice != null) {
            col("users").list<UserProfile>().forEach {
                queueAutoEmailForUserProfile(it.id, notice.first, notice.second.first, notice.second.second, "BUILD-${config.latestVersionCode}")
            }
        }
        audit("SYSTEM_CONFIG", "global", "Fee ${config.platformFeePercent}% ${config.platformFeeMode}, TDS ${config.tdsPercent}%, maintenance ${config.maintenanceMode}, build ${config.latestVersionCode}")
    }

    // ── Loads and bookings ────────────────────────────────────────────────

    fun observeMarketplaceLoads(): Flow<List<MarketplaceLoad>> = MarketplaceLoadsFlow(marketplace.snapshots()).logged("marketplaceLoads")

    /** Shared marketplace loads plus the user's own load copies; a failure shows as an empty board. */
    fun observeLoads(uid: String): Flow<List<LoadItem>> =
        combine(MarketplaceLoadItemsFlow(marketplace.snapshots()), LoadsMapFlow(userCol(uid, "loads").snapshots()), ::combineLoads)
            .catch {
                handleFirestoreError(it, OperationType.LIST, "marketplaceLoads")
                emitEmptyOnError(it)
            }

    private fun mirrorOf(trip: TripRecord, shipperName: String, weightTons: String = "4 Ton") = MarketplaceLoad(
        tripId = trip.id, tripCode = trip.tripCode, shipperId = trip.userId, shipperName = shipperName,
        origin = trip.origin, destination = trip.destination, distanceKm = trip.distanceKm, transitHours = trip.transitHours,
        scheduleSlot = trip.scheduleSlot, goodsCategory = trip.goodsCategory, vehicleType = trip.vehicleType,
        weightTons = weightTons, offerAmount = trip.totalFare,
        platformFeePercent = trip.platformFeePercent, platformFeeMode = trip.platformFeeMode, platformFeeAmount = trip.platformFeeAmount,
        shipperFeeAmount = trip.shipperFeeAmount, carrierFeeAmount = trip.carrierFeeAmount, tdsPercent = trip.tdsPercent,
        tdsAmount = trip.tdsAmount, netCarrierPayout = trip.netCarrierPayout,
        status = if (trip.status == "BIDDING") "AVAILABLE" else "ACCEPTED", tripStatus = trip.status,
        podSubmitted = trip.podSubmitted, escrowReleased = trip.escrowReleased, ewayBillNumber = trip.ewayBillNumber,
    )

    /** Books a truck: refuses a duplicate open booking, then writes the trip and its marketplace mirror. */
    suspend fun postLoadBooking(
        userId: String,
        shipperName: String,
        origin: String,
        destination: String,
        distanceKm: Long,
        transitHours: Long,
        scheduleSlot: String,
        goodsCategory: String,
        vehicle: VehicleOption,
        transitInsurance: Boolean,
        loadingHelper: Boolean,
        gstInvoiceRequired: Boolean,
        totalFare: Long,
    ): Result<String> = attempt(OperationType.CREATE, "users/$userId/trips") {
        require(origin.isNotBlank() && destination.isNotBlank()) { "Enter both pickup and drop locations." }
        val ownTrips = trips(userId).list<TripRecord>()
        DataIntegrityDiagnostics.findDuplicateActiveBooking(
            ownTrips, origin, destination, vehicle.title, scheduleSlot, goodsCategory, totalFare
        )?.let { error("Booking ${it.tripCode} with the same route, truck, slot and fare is already open for bids.") }
        val known = ownTrips + marketplace.list<MarketplaceLoad>().map { it.toTripRecord() }
        val (tripId, tripCode) = DataIntegrityDiagnostics.generateUniqueTripIdAndCode(known)
        val trip = TripRecord(
            id = tripId, userId = userId, tripCode = tripCode, origin = origin.trim(), destination = destination.trim(),
            distanceKm = distanceKm, transitHours = transitHours, scheduleSlot = scheduleSlot, goodsCategory = goodsCategory,
            vehicleType = vehicle.title, vehiclePlate = "Assigning Fleet", driverName = "Awaiting Carrier",
            carrierName = "Open for Carrier Bids", baseFare = vehicle.baseFare.coerceAtMost(totalFare), totalFare = totalFare,
            transitInsurance = transitInsurance, loadingHelper = loadingHelper, gstInvoiceRequired = gstInvoiceRequired,
            status = "BIDDING", podPin = Random.nextInt(1000, 10000).toString(),
        )
        val fees = PlatformFeeCalculator.calculate(totalFare, loadConfig())
        trips(userId).document(tripId).set(trip).await()
        trips(userId).document(tripId).update(PlatformFeeCalculator.feeFieldsMap(fees)).await()
        val saved = trips(userId).document(tripId).read<TripRecord>() ?: trip
        marketplace.document(tripId).set(mirrorOf(saved, shipperName, "${vehicle.capacityTons} Ton")).await()
        tripCode
    }

    private suspend fun mirrorMissingTrips(uid: String, shipperName: String?): Int {
        val mirrored = marketplace.list<MarketplaceLoad>().map { it.tripId.ifBlank { it.id } }.toSet()
        val name = shipperName ?: user(uid).read<UserProfile>()?.displayName.orEmpty()
        return trips(uid).list<TripRecord>().filter { it.id !in mirrored }.onEach {
            marketplace.document(it.id).set(mirrorOf(it, name.ifBlank { "Verified Shipper" })).await()
        }.size
    }

    suspend fun syncUserTripsToMarketplace(userId: String, shipperName: String): Result<Int> =
        attempt(OperationType.WRITE, "marketplaceLoads") { mirrorMissingTrips(userId, shipperName) }

    suspend fun adminBackfillAllBookingsToMarketplace(): Result<Int> = attempt(OperationType.WRITE, "marketplaceLoads") {
        col("users").list<UserProfile>().sumOf { mirrorMissingTrips(it.id, it.displayName) }
    }

    /**
     * Writes trip fields to the shipper's trip, the assigned carrier's copy and the marketplace
     * mirror (status → tripStatus, totalFare → myBidAmount, carrierName → assignedCarrierName).
     * Returns the assigned carrier's uid, if any.
     */
    private suspend fun updateTrip(shipperId: String, tripId: String, fields: Map<String, Any>): String? {
        val stamped = fields + ("updatedAt" to FieldValue.serverTimestamp())
        trips(shipperId).document(tripId).set(stamped, SetOptions.merge()).await()
        val mirror = marketplace.document(tripId)
        val load = mirror.read<MarketplaceLoad>() ?: return null
        val carrierId = load.assignedCarrierId.takeIf { it.isNotBlank() }
        if (carrierId != null && carrierId != shipperId && trips(carrierId).document(tripId).get().await().exists()) {
            trips(carrierId).document(tripId).set(stamped, SetOptions.merge()).await()
        }
        val renamed = mapOf("status" to "tripStatus", "totalFare" to "myBidAmount", "carrierName" to "assignedCarrierName")
        val tripOnly = setOf("driverName", "vehiclePlate", "podPin")
        mirror.set(stamped.filterKeys { it !in tripOnly }.mapKeys { renamed[it.key] ?: it.key }, SetOptions.merge()).await()
        return carrierId
    }

    /**
     * Assigns a carrier at the agreed fare: locks the shipper's escrow (fare plus the shipper's fee
     * share) from the wallet, moves the trip to IN_TRANSIT with its fee split, and gives the
     * carrier a copy of the trip under the same id.
     */
    private suspend fun assignCarrier(
        shipperId: String, tripId: String, carrierId: String, carrierName: String,
        driverName: String, vehiclePlate: String, fare: Long,
    ) {
        val trip = trips(shipperId).document(tripId).read<TripRecord>() ?: error("Trip not found for this bid.")
        check(trip.status == "BIDDING") { "${trip.tripCode} already has a carrier assigned." }
        val fees = PlatformFeeCalculator.calculate(fare, loadConfig())
        moveBalance(shipperId, -fees.shipperEscrowTotal, 0L, "ESCROW_LOCK", "Escrow locked for ${trip.tripCode} · $carrierName", trip.tripCode)
        val fields = PlatformFeeCalculator.feeFieldsMap(fees) + mapOf("totalFare" to fare, "carrierName" to carrierName, "status" to "IN_TRANSIT") +
            listOf("driverName" to driverName, "vehiclePlate" to vehiclePlate).filter { it.second.isNotBlank() }
        if (carrierId.isNotBlank()) {
            marketplace.document(tripId).set(mapOf("assignedCarrierId" to carrierId, "status" to "ACCEPTED"), SetOptions.merge()).await()
        }
        updateTrip(shipperId, tripId, fields)
        if (carrierId.isNotBlank() && carrierId != shipperId) {
            trips(shipperId).document(tripId).read<TripRecord>()?.let { trips(carrierId).document(tripId).set(it).await() }
        }
    }

    suspend fun adminOverrideMarketplaceBooking(booking: MarketplaceLoad, newTripStatus: String, releaseEscrow: Boolean): Result<Unit> =
        attempt(OperationType.UPDATE, "marketplaceLoads/${booking.id}") {
            val tripId = booking.tripId.ifBlank { booking.id }
            val fields = mutableMapOf<String, Any>("status" to newTripStatus)
            if (releaseEscrow) fields += "escrowReleased" to true
            if (booking.shipperId.isNotBlank()) updateTrip(booking.shipperId, tripId, fields)
            else marketplace.document(booking.id).set(mapOf("tripStatus" to newTripStatus) + fields.minus("status"), SetOptions.merge()).await()
            audit("BOOKING_OVERRIDE", tripId, "${booking.tripCode} → $newTripStatus${if (releaseEscrow) " · escrow released" else ""}")
        }

    // ── Bids ──────────────────────────────────────────────────────────────

    fun observeBids(uid: String): Flow<List<CarrierBid>> = ObserveBidsFlow(userCol(uid, "bids").snapshots()).logged("users/$uid/bids")

    private suspend fun updateBid(userId: String, bidId: String, fields: Map<String, Any>) {
        val bid = userCol(userId, "bids").document(bidId)
        val stamped = fields + ("updatedAt" to FieldValue.serverTimestamp())
        bid.update(stamped).await()
        if (bid.read<CarrierBid>()?.marketplaceBacked == true) col("marketplaceBids").document(bidId).set(stamped, SetOptions.merge()).await()
    }

    suspend fun counterOfferBid(userId: String, bidId: String, amount: Long): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$userId/bids/$bidId") {
            require(amount > 0) { "Enter a valid counter offer." }
            updateBid(userId, bidId, mapOf("counterFare" to amount, "status" to "COUNTERED"))
        }

    suspend fun broadcastBulkCounterOffer(userId: String, bidIds: List<String>, amount: Long): Result<Int> =
        attempt(OperationType.UPDATE, "users/$userId/bids") {
            require(amount > 0) { "Enter a valid counter offer." }
            bidIds.distinct().onEach { updateBid(userId, it, mapOf("counterFare" to amount, "status" to "COUNTERED")) }.size
        }

    /** Accepts a bid at its counter fare (else its quote) and locks the escrow. */
    suspend fun acceptCarrierBid(userId: String, bid: CarrierBid, matchingTrip: TripRecord?): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$userId/bids/${bid.id}") {
            val tripId = matchingTrip?.id?.takeIf { it.isNotBlank() } ?: bid.tripId.ifBlank {
                trips(userId).list<TripRecord>().firstOrNull {
                    DataIntegrityDiagnostics.normalizeTripCode(it.tripCode) == DataIntegrityDiagnostics.normalizeTripCode(bid.tripCode)
                }?.id ?: error("No trip ${bid.tripCode} found for this bid.")
            }
            val fare = if (bid.counterFare > 0) bid.counterFare else bid.quotedFare
            assignCarrier(userId, tripId, bid.carrierId, bid.carrierName, bid.driverName, "", fare)
            updateBid(userId, bid.id, mapOf("status" to "ACCEPTED"))
        }

    /**
     * A transporter bids on a load: the bid goes to marketplaceBids and, as a CarrierBid, to the
     * shipper's bids; the transporter keeps a load copy with the bid. Instant accept assigns the
     * carrier at once.
     */
    suspend fun submitLoadBoardBid(
        userId: String,
        transporterName: String,
        load: LoadItem,
        bidAmount: Long,
        instantAccept: Boolean,
        assignedTruckPlate: String,
        assignedDriverName: String,
    ): Result<Unit> = attempt(OperationType.CREATE, "marketplaceBids") {
        val tripId = load.tripId.ifBlank { load.id }
        val shipperId = load.shipperId.ifBlank { load.userId }
        require(shipperId.isNotBlank()) { "This load has no shipper to bid to." }
        val plate = assignedTruckPlate.trim().uppercase()
        if (instantAccept) assignCarrier(shipperId, tripId, userId, transporterName, assignedDriverName.trim(), plate, bidAmount)
        val ref = col("marketplaceBids").document()
        val bid = MarketplaceBid(
            id = ref.id, tripId = tripId, tripCode = load.tripCode, shipperId = shipperId, carrierId = userId,
            carrierName = transporterName, driverName = assignedDriverName.trim(),
            vehicleInfo = listOf(load.vehicleReq, plate).filter { it.isNotBlank() }.joinToString(" · "),
            pickupInfo = "${load.originCity} · ${load.originHub}", deliveryInfo = "${load.destinationCity} · ${load.destinationHub}",
            quotedFare = bidAmount, status = if (instantAccept) "ACCEPTED" else "OPEN",
        )
        ref.set(bid).await()
        userCol(shipperId, "bids").document(ref.id).set(bid.toCarrierBid()).await()
        userCol(userId, "loads").document(load.id.ifBlank { tripId })
            .set(load.copy(myBidAmount = bidAmount, status = if (instantAccept) "ACCEPTED" else "BID_SUBMITTED")).await()
    }

    // ── Trips and POD ─────────────────────────────────────────────────────

    fun observeTrips(uid: String): Flow<List<TripRecord>> =
        flow<List<TripRecord>> { trips(uid).snapshots().collect(ObserveTripsCollector(this)) }.logged("users/$uid/trips")

    /**
     * Checks the delivery PIN, marks the trip DELIVERED with escrow released, books the fee in
     * platformFeeLedger and credits the net payout to the carrier's wallet (the submitter when
     * no carrier is assigned).
     */
    suspend fun submitPodAndReleaseEscrow(userId: String, trip: TripRecord, enteredPin: String): Result<PlatformFeeBreakdown> =
        attempt(OperationType.UPDATE, "users/${trip.userId}/trips/${trip.id}") {
            val shipperId = trip.userId.ifBlank { userId }
            val stored = trips(shipperId).document(trip.id).read<TripRecord>() ?: trip
            check(!stored.escrowReleased) { "Escrow for ${stored.tripCode} is already released." }
            require(enteredPin.trim() == stored.podPin) { "Incorrect POD PIN for ${stored.tripCode}. Ask the consignee for the delivery PIN." }
            val fees = PlatformFeeCalculator.calculate(stored.totalFare, loadConfig())
            val carrierId = updateTrip(
                shipperId, trip.id,
                PlatformFeeCalculator.feeFieldsMap(fees) + mapOf("status" to "DELIVERED", "podSubmitted" to true, "escrowReleased" to true),
            ) ?: userId
            col("platformFeeLedger").add(
                PlatformFeeLedgerEntry(
                    tripId = trip.id, tripCode = stored.tripCode, shipperId = shipperId, carrierId = carrierId,
                    carrierName = stored.carrierName, grossFare = fees.grossFreight, platformFeePercent = fees.platformFeePercent,
                    platformFeeMode = fees.feeMode.apiValue, shipperFeeAmount = fees.shipperFeeAmount, carrierFeeAmount = fees.carrierFeeAmount,
                    totalPlatformFee = fees.totalPlatformFee, tdsPercent = fees.tdsPercent, tdsAmount = fees.tdsAmount,
                    netCarrierPayout = fees.netCarrierPayout, settledByUid = userId,
                )
            ).await()
            moveBalance(carrierId, fees.netCarrierPayout, 0L, "POD_PAYOUT", "POD settlement ${stored.tripCode}", stored.tripCode)
            fees
        }

    suspend fun adminOverrideTrip(targetUserId: String, trip: TripRecord, newStatus: String, releaseEscrow: Boolean): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$targetUserId/trips/${trip.id}") {
            val fields = mutableMapOf<String, Any>("status" to newStatus)
            if (releaseEscrow) fields += "escrowReleased" to true
            updateTrip(targetUserId, trip.id, fields)
            audit("TRIP_OVERRIDE", trip.id, "${trip.tripCode} → $newStatus${if (releaseEscrow) " · escrow released" else ""}")
        }

    // ── Live telemetry (liveTracking/{tripId}) ─────────────────────────────

    /** Never fails: a read error emits null. */
    fun observeLiveVehicleTelemetry(tripId: String): Flow<LiveVehicleTelemetry?> =
        LiveTelemetryMapFlow(col("liveTracking").document(tripId).snapshots())
            .catch { handleFirestoreError(it, OperationType.GET, "liveTracking/$tripId"); emit(null) }

    suspend fun publishLiveGpsFix(
        trip: TripRecord,
        fix: DeviceGpsFix,
        locationLabel: String,
        driverName: String,
        vehiclePlate: String,
        vehicleType: String,
        gpsSource: String,
        fleetVehicleId: String?,
    ): Result<Unit> = attempt(OperationType.WRITE, "liveTracking/${trip.id}") {
        require(trip.id.isNotBlank()) { "Select a booked trip to share live GPS." }
        col("liveTracking").document(trip.id).set(
            LiveVehicleTelemetry(
                tripId = trip.id, tripCode = trip.tripCode, shipperId = trip.userId, carrierId = actorUid(), driverUid = actorUid(),
                driverName = driverName, vehiclePlate = vehiclePlate, vehicleType = vehicleType,
                latitude = fix.latitude, longitude = fix.longitude, speedKmh = fix.speedKmh, headingDeg = fix.headingDeg,
                accuracyMeters = fix.accuracyMeters, locationLabel = locationLabel, gpsSource = gpsSource, trackingActive = true,
            )
        ).await()
        // The truck's last position is kept on the broadcaster's own fleet record when it has one.
        if (!fleetVehicleId.isNullOrBlank() && actorUid().isNotBlank()) runCatching {
            userCol(actorUid(), "fleetVehicles").document(fleetVehicleId).update(
                mapOf("lastLat" to fix.latitude, "lastLng" to fix.longitude, "lastSpeedKmh" to fix.speedKmh,
                    "currentLocation" to locationLabel, "updatedAt" to Timestamp.now())
            ).await()
        }
    }

    suspend fun stopLiveGpsBroadcast(tripId: String): Result<Unit> = attempt(OperationType.UPDATE, "liveTracking/$tripId") {
        col("liveTracking").document(tripId)
            .set(mapOf("trackingActive" to false, "updatedAt" to FieldValue.serverTimestamp()), SetOptions.merge()).await()
    }

    // ── Fleet and return trucks ───────────────────────────────────────────

    fun observeFleetVehicles(uid: String): Flow<List<FleetVehicle>> =
        FleetVehiclesMapFlow(userCol(uid, "fleetVehicles").snapshots()).logged("users/$uid/fleetVehicles")

    fun observeFleetDrivers(uid: String): Flow<List<FleetDriver>> =
        FleetDriversMappedFlow(userCol(uid, "fleetDrivers").snapshots()).logged("users/$uid/fleetDrivers")

    /** New documents get createdAt; every save stamps updatedAt (the fleet models carry no @ServerTimestamp). */
    private suspend fun saveStamped(collection: CollectionReference, existingId: String?, fields: Map<String, Any>) {
        val now = Timestamp.now()
        if (existingId.isNullOrBlank()) {
            collection.document().set(fields + mapOf("createdAt" to now, "updatedAt" to now)).await()
        } else {
            collection.document(existingId).set(fields + ("updatedAt" to now), SetOptions.merge()).await()
        }
    }

    suspend fun saveFleetVehicle(
        userId: String,
        existingVehicleId: String?,
        registrationNumber: String,
        vehicleType: String,
        capacityTons: Double,
        modelYear: String,
        status: String,
        gpsEnabled: Boolean,
        fastagLinked: Boolean,
        permitType: String,
        insuranceValidTill: String,
        fitnessValidTill: String,
        currentLocation: String,
    ): Result<Unit> = attempt(OperationType.WRITE, "users/$userId/fleetVehicles") {
        require(registrationNumber.isNotBlank()) { "Enter the truck's registration number." }
        saveStamped(
            userCol(userId, "fleetVehicles"), existingVehicleId,
            mapOf(
                "userId" to userId, "registrationNumber" to registrationNumber.trim().uppercase(), "vehicleType" to vehicleType,
                "capacityTons" to capacityTons, "modelYear" to modelYear, "status" to status, "gpsEnabled" to gpsEnabled,
                "fastagLinked" to fastagLinked, "permitType" to permitType, "insuranceValidTill" to insuranceValidTill,
                "fitnessValidTill" to fitnessValidTill, "currentLocation" to currentLocation,
            ),
        )
    }

    suspend fun updateFleetVehicleStatus(userId: String, vehicleId: String, newStatus: String): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$userId/fleetVehicles/$vehicleId") {
            userCol(userId, "fleetVehicles").document(vehicleId).update(mapOf("status" to newStatus, "updatedAt" to Timestamp.now())).await()
        }

    suspend fun deleteFleetVehicle(userId: String, vehicle: FleetVehicle): Result<Unit> =
        attempt(OperationType.DELETE, "users/$userId/fleetVehicles/${vehicle.id}") {
            userCol(userId, "fleetVehicles").document(vehicle.id).delete().await()
            if (vehicle.assignedDriverId.isNotBlank()) {
                userCol(userId, "fleetDrivers").document(vehicle.assignedDriverId)
                    .set(mapOf("assignedVehicleId" to "", "assignedVehiclePlate" to "", "updatedAt" to Timestamp.now()), SetOptions.merge()).await()
            }
        }

    suspend fun saveFleetDriver(
        userId: String,
        existingId: String?,
        fullName: String,
        phoneNumber: String,
        licenseNumber: String,
        licenseExpiry: String,
        experienceYears: Long,
        status: String,
        kycVerified: Boolean,
        homeHub: String,
    ): Result<Unit> = attempt(OperationType.WRITE, "users/$userId/fleetDrivers") {
        require(fullName.isNotBlank()) { "Enter the driver's name." }
        saveStamped(
            userCol(userId, "fleetDrivers"), existingId,
            mapOf(
                "userId" to userId, "fullName" to fullName.trim(), "phoneNumber" to phoneNumber.trim(),
                "licenseNumber" to licenseNumber.trim().uppercase(), "licenseExpiry" to licenseExpiry,
                "experienceYears" to experienceYears, "status" to status, "kycVerified" to kycVerified, "homeHub" to homeHub,
            ),
        )
    }

    suspend fun updateFleetDriverStatus(userId: String, driverId: String, newStatus: String): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$userId/fleetDrivers/$driverId") {
            userCol(userId, "fleetDrivers").document(driverId).update(mapOf("status" to newStatus, "updatedAt" to Timestamp.now())).await()
        }

    suspend fun deleteFleetDriver(userId: String, driver: FleetDriver): Result<Unit> =
        attempt(OperationType.DELETE, "users/$userId/fleetDrivers/${driver.id}") {
            userCol(userId, "fleetDrivers").document(driver.id).delete().await()
            if (driver.assignedVehicleId.isNotBlank()) {
                userCol(userId, "fleetVehicles").document(driver.assignedVehicleId)
                    .set(mapOf("assignedDriverId" to "", "assignedDriverName" to "", "updatedAt" to Timestamp.now()), SetOptions.merge()).await()
            }
        }

    /** Links a driver to a truck (null unassigns); the truck's previous driver is released. */
    suspend fun assignDriverToVehicle(userId: String, vehicle: FleetVehicle, driver: FleetDriver?): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$userId/fleetVehicles/${vehicle.id}") {
            val now = Timestamp.now()
            val drivers = userCol(userId, "fleetDrivers")
            if (vehicle.assignedDriverId.isNotBlank() && vehicle.assignedDriverId != driver?.id) {
                drivers.document(vehicle.assignedDriverId)
                    .set(mapOf("assignedVehicleId" to "", "assignedVehiclePlate" to "", "updatedAt" to now), SetOptions.merge()).await()
            }
            userCol(userId, "fleetVehicles").document(vehicle.id).update(
                mapOf("assignedDriverId" to (driver?.id ?: ""), "assignedDriverName" to (driver?.fullName ?: ""), "updatedAt" to now)
            ).await()
            driver?.let {
                drivers.document(it.id).update(
                    mapOf("assignedVehicleId" to vehicle.id, "assignedVehiclePlate" to vehicle.registrationNumber, "updatedAt" to now)
                ).await()
            }
        }

    fun observeReturnTrucks(uid: String): Flow<List<ReturnTruckPost>> =
        ObserveReturnTrucksFlow(col("returnTrucks").whereEqualTo("userId", uid).snapshots()).logged("returnTrucks")

    suspend fun postReturnTruck(
        userId: String,
        originCity: String,
        destinationCity: String,
        vehicleType: String,
        availableDate: String,
        expectedRate: Long,
    ): Result<Unit> = attempt(OperationType.CREATE, "returnTrucks") {
        require(originCity.isNotBlank() && destinationCity.isNotBlank()) { "Enter the return route." }
        val existing = col("returnTrucks").whereEqualTo("userId", userId).list<ReturnTruckPost>()
        check(!DataIntegrityDiagnostics.isDuplicateReturnTruck(existing, originCity, destinationCity, vehicleType, availableDate, expectedRate)) {
            "This return truck is already listed."
        }
        col("returnTrucks").add(
            ReturnTruckPost(
                userId = userId, originCity = originCity.trim(), destinationCity = destinationCity.trim(),
                vehicleType = vehicleType, availableDate = availableDate, expectedRate = expectedRate,
            )
        ).await()
    }

    // ── Wallet, UPI, FASTag ───────────────────────────────────────────────

    fun observeWalletTransactions(uid: String): Flow<List<WalletTransaction>> =
        userCol(uid, "walletTransactions").watch<WalletTransaction> { list -> list.sortedByDescending { it.createdAt?.seconds ?: 0L } }
            .logged("users/$uid/walletTransactions")

    fun observeUserWalletRequests(uid: String): Flow<List<WalletApprovalRequest>> =
        WalletRequestsFlow(col("walletRequests").whereEqualTo("userId", uid).snapshots()).logged("walletRequests")

    /** All requests (pending first, then newest), for the admin queue. */
    fun observePendingWalletRequests(enabled: Boolean): Flow<List<WalletApprovalRequest>> =
        if (!enabled) flowOf(emptyList()) else WalletRequestsFlow(col("walletRequests").snapshots()).logged("walletRequests")

    private suspend fun fileWalletRequest(request: WalletApprovalRequest): WalletApprovalRequest {
        require(request.amount > 0) { "Enter a valid amount." }
        require(isValidUpiVpa(request.upiId)) { "Enter a valid UPI ID (e.g. name@okaxis)." }
        val ref = col("walletRequests").document()
        ref.set(request).await()
        return ref.read<WalletApprovalRequest>() ?: request.copy(id = ref.id)
    }

    /** Files a recharge for admin approval; the wallet is credited only on approval. */
    suspend fun requestWalletRechargeViaUpi(
        currentUserId: String,
        userName: String,
        userEmail: String,
        role: PortalRole,
        amount: Long,
        payerUpiId: String,
        upiApp: String,
        externalRef: String,
    ): Result<WalletApprovalRequest> = attempt(OperationType.CREATE, "walletRequests") {
        fileWalletRequest(
            WalletApprovalRequest(
                userId = currentUserId, userName = userName, userEmail = userEmail, role = role.apiValue,
                requestType = WalletRequestType.RECHARGE.apiValue, amount = amount, upiId = normalizeUpiVpa(payerUpiId),
                upiApp = upiApp, referenceId = refCode("UPI-RCH"), externalRef = externalRef.trim(),
            )
        )
    }

    /** Files a withdrawal for admin approval; the wallet is debited only on approval. */
    suspend fun requestWalletWithdrawViaUpi(
        userId: String,
        userName: String,
        userEmail: String,
        userRole: PortalRole,
        amount: Long,
        beneficiaryUpiId: String,
        saveAsDefault: Boolean,
    ): Result<WalletApprovalRequest> = attempt(OperationType.CREATE, "walletRequests") {
        val balance = user(userId).read<UserProfile>()?.walletBalance ?: 0L
        require(amount <= balance) { "Withdrawal exceeds your Wallet balance of ₹${formatInr(balance)}." }
        val upi = normalizeUpiVpa(beneficiaryUpiId)
        val request = fileWalletRequest(
            WalletApprovalRequest(
                userId = userId, userName = userName, userEmail = userEmail, role = userRole.apiValue,
                requestType = WalletRequestType.WITHDRAWAL.apiValue, amount = amount, upiId = upi, referenceId = refCode("UPI-WDR"),
            )
        )
        if (saveAsDefault) user(userId).update("upiId", upi).await()
        request
    }

    /** Approval credits a recharge or debits a withdrawal; a request is reviewed once. */
    suspend fun adminReviewWalletRequest(request: WalletApprovalRequest, approve: Boolean, adminNotes: String): Result<Unit> =
        attempt(OperationType.UPDATE, "walletRequests/${request.id}") {
            val ref = col("walletRequests").document(request.id)
            val current = ref.read<WalletApprovalRequest>() ?: error("Wallet request not found.")
            check(current.status == WalletRequestStatus.PENDING.apiValue) { "Request ${current.referenceId} was already ${current.status.lowercase()}." }
            val recharge = current.requestType == WalletRequestType.RECHARGE.apiValue
            if (approve) {
                moveBalance(
                    current.userId, if (recharge) current.amount else -current.amount, 0L,
                    if (recharge) "UPI_RECHARGE" else "UPI_WITHDRAWAL",
                    if (recharge) "UPI recharge via ${current.upiApp.ifBlank { "UPI" }}" else "Withdrawal to ${current.upiId}",
                    current.referenceId,
                )
            }
            val status = if (approve) WalletRequestStatus.APPROVED else WalletRequestStatus.REJECTED
            ref.update(mapOf("status" to status.apiValue, "adminNotes" to adminNotes.trim(), "reviewedBy" to actorEmail().ifBlank { actorUid() }, "updatedAt" to FieldValue.serverTimestamp())).await()
            audit("WALLET_REVIEW", request.id, "${current.referenceId} ${current.requestType} ₹${current.amount} ${status.apiValue} for ${current.userName}")
        }

    suspend fun saveUserUpiId(userId: String, upiId: String): Result<Unit> = attempt(OperationType.UPDATE, "users/$userId") {
        require(isValidUpiVpa(upiId)) { "Enter a valid UPI ID (e.g. name@okaxis)." }
        user(userId).update("upiId", normalizeUpiVpa(upiId)).await()
    }

    suspend fun rechargeFastagFromWallet(userId: String, amount: Long): Result<Unit> = attempt(OperationType.UPDATE, "users/$userId") {
        require(amount > 0) { "Enter a valid FASTag amount." }
        moveBalance(userId, -amount, amount, "FASTAG_TOPUP", "FASTag recharge from Wallet", refCode("FTG"))
    }

    // ── KYC ───────────────────────────────────────────────────────────────

    fun observeOwnKyc(uid: String): Flow<KycVerificationRecord?> =
        flow<KycVerificationRecord?> { col("kycVerifications").document(uid).snapshots().collect(KycRecordCollector(this)) }.logged("kycVerifications/$uid")

    fun observeAdminKycQueue(enabled: Boolean): Flow<List<KycVerificationRecord>> =
        if (!enabled) flowOf(emptyList()) else col("kycVerifications").watch<KycVerificationRecord> { list ->
            list.sortedByDescending { it.submittedAt?.seconds ?: 0L }
        }.logged("kycVerifications")

    /**
     * Files the signed-in user's KYC dossier for review: Aadhaar is kept only masked and hashed,
     * and KycFraudValidator scores the dossier (a GSTIN that doesn't carry the PAN is flagged).
     */
    suspend fun submitKycVerification(
        role: PortalRole,
        legalName: String,
        businessName: String,
        panNumber: String,
        rawOrMaskedAadhaar: String,
        existingAadhaarHash: String,
        gstin: String,
        drivingLicenseNumber: String,
        drivingLicenseExpiry: String,
        vehicleRcNumber: String,
        bankIfsc: String,
        upiId: String,
        registeredAddress: String,
        emergencyPhone: String,
        primaryDocName: String,
        secondaryDocName: String,
        selfieDocName: String,
    ): Result<KycVerificationRecord> = attempt(OperationType.WRITE, "kycVerifications") {
        val uid = actorUid().ifBlank { error("Sign in to submit KYC.") }
        require(legalName.isNotBlank()) { "Enter your legal name." }
        require(KycFraudValidator.isValidPan(panNumber)) { "Enter a valid PAN (e.g. ABCDE1234F)." }
        val (masked, hash) = when {
            KycFraudValidator.isValidRawAadhaar(rawOrMaskedAadhaar) -> {
                val digits = rawOrMaskedAadhaar.filter { it.isDigit() }
                KycFraudValidator.maskAadhaar(digits) to KycFraudValidator.sha256Hex(digits)
            }
            KycFraudValidator.isValidMaskedAadhaar(rawOrMaskedAadhaar) && existingAadhaarHash.isNotBlank() ->
                rawOrMaskedAadhaar.trim() to existingAadhaarHash
            else -> error("Enter a valid 12-digit Aadhaar number.")
        }
        val risk = KycFraudValidator.assessFraudRisk(
            role, panNumber, gstin, drivingLicenseNumber, vehicleRcNumber, bankIfsc, upiId, primaryDocName, secondaryDocName, selfieDocName
        )
        val code = KycFraudValidator::normalizeCode
        val ref = col("kycVerifications").document(uid)
        ref.set(
            KycVerificationRecord(
                userId = uid, role = role.apiValue, legalName = legalName.trim(), businessName = businessName.trim(),
                panNumber = code(panNumber), aadhaarMasked = masked, aadhaarHash = hash, gstin = code(gstin),
                drivingLicenseNumber = code(drivingLicenseNumber), drivingLicenseExpiry = drivingLicenseExpiry.trim(),
                vehicleRcNumber = code(vehicleRcNumber), bankIfsc = code(bankIfsc), upiId = normalizeUpiVpa(upiId),
                registeredAddress = registeredAddress.trim(), emergencyPhone = emergencyPhone.trim(),
                primaryDocName = primaryDocName, secondaryDocName = secondaryDocName, selfieDocName = selfieDocName,
                gstinPanMatched = risk.gstinPanMatched, riskScore = risk.riskScore, riskFlags = risk.flagsSummary,
                status = KycStatus.PENDING_REVIEW.apiValue,
            )
        ).await()
        user(uid).update("kycStatus", KycStatus.PENDING_REVIEW.apiValue).await()
        ref.read<KycVerificationRecord>() ?: error("KYC record was not saved.")
    }

    /** Records the decision on the dossier and the profile; a fraud hold may also suspend the account. */
    suspend fun adminReviewKycVerification(record: KycVerificationRecord, decision: KycStatus, reviewerNotes: String, suspendOnFraud: Boolean): Result<Unit> =
        attempt(OperationType.UPDATE, "kycVerifications/${record.id}") {
            val uid = record.userId.ifBlank { record.id }
            col("kycVerifications").document(record.id.ifBlank { uid }).update(
                mapOf("status" to decision.apiValue, "reviewNotes" to reviewerNotes.trim(), "reviewedBy" to actorEmail().ifBlank { actorUid() }, "updatedAt" to FieldValue.serverTimestamp())
            ).await()
            val profile = mutableMapOf<String, Any>("kycStatus" to decision.apiValue)
            if (decision == KycStatus.FLAGGED_FRAUD && suspendOnFraud) profile += "accountStatus" to "SUSPENDED"
            user(uid).update(profile).await()
            audit("KYC_REVIEW", uid, "${record.legalName}: ${decision.apiValue}${if ("accountStatus" in profile) " · account suspended" else ""}")
        }

    // ── Password recovery ─────────────────────────────────────────────────

    /** Files a signed-out recovery ticket and returns its code. */
    suspend fun submitPasswordRecoveryRequest(identifierType: String, mobileNumber: String, email: String, fullName: String, reason: String): Result<String> =
        attempt(OperationType.CREATE, "passwordRecoveryRequests") {
            require(mobileNumber.isNotBlank() || email.isNotBlank()) { "Enter your registered mobile number or email." }
            val ticket = refCode("PWR")
            col("passwordRecoveryRequests").add(
                PasswordRecoveryRequest(
                    ticketCode = ticket, identifierType = identifierType, mobileNumber = mobileNumber.trim(),
                    email = email.trim(), fullName = fullName.trim(), reason = reason.trim(),
                )
            ).await()
            ticket
        }

    fun observePendingPasswordRecoveryRequests(enabled: Boolean): Flow<List<PasswordRecoveryRequest>> =
        if (!enabled) flowOf(emptyList()) else col("passwordRecoveryRequests").watch<PasswordRecoveryRequest> { list ->
            list.sortedWith(PasswordRecoveryRequestCreatedAtComparator(PasswordRecoveryRequestStatusComparator()))
        }.logged("passwordRecoveryRequests")

    suspend fun reviewPasswordRecoveryRequest(request: PasswordRecoveryRequest, resolved: Boolean, adminNotes: String): Result<Unit> =
        attempt(OperationType.UPDATE, "passwordRecoveryRequests/${request.id}") {
            val status = if (resolved) RecoveryRequestStatus.RESOLVED else RecoveryRequestStatus.REJECTED
            col("passwordRecoveryRequests").document(request.id).update(
                mapOf("status" to status.apiValue, "adminNotes" to adminNotes.trim(), "reviewedBy" to actorEmail().ifBlank { actorUid() }, "updatedAt" to FieldValue.serverTimestamp())
            ).await()
            audit("RECOVERY_REVIEW", request.id, "${request.ticketCode} ${status.apiValue} for ${request.primaryContact}")
        }

    // ── WhatsApp and email notifications ──────────────────────────────────

    fun observeWhatsAppAlerts(uid: String): Flow<List<WhatsAppAlertRecord>> =
        col("whatsappAlerts").whereEqualTo("userId", uid).watch<WhatsAppAlertRecord> { list ->
            list.sortedByDescending { it.createdAt?.seconds ?: 0L }
        }.logged("whatsappAlerts")

    suspend fun updateWhatsAppSettings(uid: String, enabled: Boolean, phone: String, alertTypes: List<String>): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$uid") {
            require(!enabled || KycFraudValidator.isValidPhone(phone)) { "Enter a valid WhatsApp number." }
            user(uid).update(
                mapOf("whatsappUpdates" to enabled, "whatsappPhone" to phone.trim(), "whatsappAlertTypes" to alertTypes, "updatedAt" to FieldValue.serverTimestamp())
            ).await()
        }

    suspend fun logWhatsAppAlert(
        recipientPhone: String,
        alertType: WhatsAppAlertType,
        tripCode: String,
        messagePreview: String,
        attachmentType: String,
        channel: String,
        status: String,
    ): Result<Unit> = attempt(OperationType.CREATE, "whatsappAlerts") {
        col("whatsappAlerts").add(
            WhatsAppAlertRecord(
                userId = actorUid(), recipientPhone = recipientPhone, alertType = alertType.apiValue, tripCode = tripCode,
                messagePreview = messagePreview.take(500), attachmentType = attachmentType, channel = channel, status = status,
            )
        ).await()
    }

    fun observeEmailNotifications(uid: String): Flow<List<EmailNotificationRecord>> =
        EmailNotificationsMappedFlow(col("emailNotifications").whereEqualTo("userId", uid).snapshots())
            .map { list -> list.sortedByDescending { it.createdAt?.seconds ?: 0L } }
            .logged("emailNotifications")

    suspend fun toggleEmailNotificationsQuick(uid: String, enabled: Boolean): Result<Unit> = attempt(OperationType.UPDATE, "users/$uid") {
        user(uid).update(mapOf("emailNotificationsEnabled" to enabled, "updatedAt" to FieldValue.serverTimestamp())).await()
    }

    suspend fun updateEmailNotificationSettings(uid: String, enabled: Boolean, notificationEmail: String, alertTypes: List<String>): Result<Unit> =
        attempt(OperationType.UPDATE, "users/$uid") {
            val email = notificationEmail.trim()
            require(email.isEmpty() || normalizeEmailDocId(email) != null) { "Enter a valid notification email address." }
            user(uid).update(
                mapOf("emailNotificationsEnabled" to enabled, "notificationEmail" to email.lowercase(), "emailAlertTypes" to alertTypes, "updatedAt" to FieldValue.serverTimestamp())
            ).await()
        }

    /** The first valid address of the two; mobile sign-in alias addresses can't receive mail. */
    fun resolveDeliverableEmail(notificationEmail: String?, email: String?): String? =
        listOfNotNull(notificationEmail, email).mapNotNull { normalizeEmailDocId(it) }
            .firstOrNull { !it.endsWith(MOBILE_ALIAS_DOMAIN) }

    suspend fun queueAutoEmailNotification(
        userId: String,
        recipientEmail: String,
        eventType: EmailNotificationType,
        subject: String,
        bodyPreview: String,
        referenceCode: String = "",
    ): Result<Unit> = attempt(OperationType.CREATE, "emailNotifications") {
        val to = resolveDeliverableEmail(recipientEmail, null) ?: error("No deliverable email address.")
        col("emailNotifications").add(
            EmailNotificationRecord(
                userId = userId, recipientEmail = to, eventType = eventType.apiValue, subject = subject,
                bodyPreview = bodyPreview.take(600), referenceCode = referenceCode,
            )
        ).await()
    }

    /** Queues an email for another user when their preferences allow this event type. */
    suspend fun queueAutoEmailForUserProfile(
        userId: String,
        eventType: EmailNotificationType,
        subject: String,
        bodyPreview: String,
        referenceCode: String = "",
    ): Result<Unit> = attempt(OperationType.CREATE, "emailNotifications") {
        val profile = user(userId).read<UserProfile>() ?: return@attempt
        val types = profile.emailAlertTypes.ifEmpty { defaultEmailAlertTypes }
        if (!profile.emailNotificationsEnabled || eventType.apiValue !in types) return@attempt
        val to = resolveDeliverableEmail(profile.notificationEmail, profile.email) ?: return@attempt
        queueAutoEmailNotification(userId, to, eventType, subject, bodyPreview, referenceCode).getOrThrow()
    }

    /** Asks the email dispatch backend to send the user's queued emails now. */
    suspend fun dispatchQueuedEmailsNow(uid: String): Result<EmailDispatchResult> = attempt(OperationType.UPDATE, "emailNotifications") {
        val result = Msg91BackendClient.callBackend(
            applicationContext.getString(R.string.email_dispatch_callable_url), JSONObject().put("uid", uid)
        )
        EmailDispatchResult(
            message = result.optString("message", "Queued emails dispatched."),
            dispatched = result.optInt("dispatched"),
            failed = result.optInt("failed"),
        )
    }

    suspend fun markEmailNotificationRead(uid: String, notificationId: String): Result<Unit> =
        attempt(OperationType.UPDATE, "emailNotifications/$notificationId") {
            col("emailNotifications").document(notificationId).update("read", true).await()
        }

    suspend fun markAllEmailNotificationsRead(uid: String, notificationIds: List<String>): Result<Unit> =
        attempt(OperationType.UPDATE, "emailNotifications") {
            notificationIds.forEach { col("emailNotifications").document(it).update("read", true).await() }
        }

    // ── Audit, fee ledger, duplicates ─────────────────────────────────────

    fun observeAuditLogs(enabled: Boolean): Flow<List<AuditLogEntry>> =
        if (!enabled) flowOf(emptyList()) else ObserveAuditLogsFlow(col("auditLogs").snapshots()).logged("auditLogs")

    fun observePlatformFeeLedger(enabled: Boolean): Flow<List<PlatformFeeLedgerEntry>> =
        if (!enabled) flowOf(emptyList()) else col("platformFeeLedger").watch<PlatformFeeLedgerEntry> { list ->
            list.sortedByDescending { it.createdAt?.seconds ?: 0L }
        }.logged("platformFeeLedger")

    /** Deletes a plan's duplicates when autoFix is set and returns how many went. */
    private suspend fun <T> purge(
        plan: DeduplicationPlan<T>, autoFix: Boolean, log: MutableList<String>,
        label: (T) -> String, delete: suspend (T) -> Unit,
    ): Int {
        if (!autoFix) return 0
        plan.duplicatesToDelete.forEach { delete(it); log += label(it) }
        return plan.duplicatesToDelete.size
    }

    /** Scans one user's trips, loads and bids: returns scanned and deleted counts. */
    private suspend fun scanUser(uid: String, autoFix: Boolean, log: MutableList<String>): DuplicacyDiagnosticReport {
        val tripList = trips(uid).list<TripRecord>()
        val loads = userCol(uid, "loads").list<LoadItem>()
        val bids = userCol(uid, "bids").list<CarrierBid>()
        return DuplicacyDiagnosticReport(
            scopeLabel = uid, scannedAtLabel = "",
            scannedTripsCount = tripList.size, scannedLoadsCount = loads.size, scannedBidsCount = bids.size,
            duplicateTripsDeleted = purge(DataIntegrityDiagnostics.planTripDeduplication(tripList), autoFix, log, { "Trip ${it.tripCode} (${it.id})" }) {
                trips(uid).document(it.id).delete().await()
                marketplace.document(it.id).delete().await()
            },
            duplicateLoadsDeleted = purge(DataIntegrityDiagnostics.planLoadDeduplication(loads), autoFix, log, { "Load ${it.tripCode.ifBlank { it.id }}" }) {
                userCol(uid, "loads").document(it.id).delete().await()
            },
            duplicateBidsDeleted = purge(DataIntegrityDiagnostics.planBidDeduplication(bids), autoFix, log, { "Bid ${it.carrierName} on ${it.tripCode}" }) {
                userCol(uid, "bids").document(it.id).delete().await()
            },
        )
    }

    private suspend fun purgeReturnTrucks(query: Query, autoFix: Boolean, log: MutableList<String>): Pair<Int, Int> {
        val posts = query.list<ReturnTruckPost>()
        val deleted = purge(DataIntegrityDiagnostics.planReturnTruckDeduplication(posts), autoFix, log, {
            "Return truck ${it.originCity} → ${it.destinationCity} (${it.availableDate})"
        }) { col("returnTrucks").document(it.id).delete().await() }
        return posts.size to deleted
    }

    suspend fun diagnoseAndCleanUserDuplicates(userId: String, autoFix: Boolean): Result<DuplicacyDiagnosticReport> =
        attempt(OperationType.DELETE, "users/$userId") {
            val log = mutableListOf<String>()
            val scan = scanUser(userId, autoFix, log)
            val (posts, postsDeleted) = purgeReturnTrucks(col("returnTrucks").whereEqualTo("userId", userId), autoFix, log)
            scan.copy(
                scopeLabel = "My Workspace", scannedAtLabel = DataIntegrityDiagnostics.formatScanTimestamp(),
                scannedReturnTrucksCount = posts, duplicateReturnTrucksDeleted = postsDeleted, deletedRecordsLog = log,
            )
        }

    /** Scans every user's records, the shared marketplace loads and all return trucks. */
    suspend fun adminDiagnoseAndCleanPlatformDuplicates(autoDeleteDuplicates: Boolean): Result<DuplicacyDiagnosticReport> =
        attempt(OperationType.DELETE, "users") {
            val log = mutableListOf<String>()
            val users = col("users").list<UserProfile>()
            val scans = users.map { scanUser(it.id, autoDeleteDuplicates, log) }
            val loads = marketplace.list<MarketplaceLoad>()
            val loadsDeleted = purge(DataIntegrityDiagnostics.planMarketplaceLoadDeduplication(loads), autoDeleteDuplicates, log, {
                "Marketplace load ${it.tripCode} (${it.id})"
            }) { marketplace.document(it.id).delete().await() }
            val (posts, postsDeleted) = purgeReturnTrucks(col("returnTrucks"), autoDeleteDuplicates, log)
            DuplicacyDiagnosticReport(
                scopeLabel = "Platform-wide (${users.size} users)",
                scannedAtLabel = DataIntegrityDiagnostics.formatScanTimestamp(),
                scannedUsersCount = users.size,
                scannedTripsCount = scans.sumOf { it.scannedTripsCount },
                scannedLoadsCount = scans.sumOf { it.scannedLoadsCount } + loads.size,
                scannedBidsCount = scans.sumOf { it.scannedBidsCount },
                scannedReturnTrucksCount = posts,
                duplicateTripsDeleted = scans.sumOf { it.duplicateTripsDeleted },
                duplicateLoadsDeleted = scans.sumOf { it.duplicateLoadsDeleted } + loadsDeleted,
                duplicateBidsDeleted = scans.sumOf { it.duplicateBidsDeleted },
                duplicateReturnTrucksDeleted = postsDeleted,
                deletedRecordsLog = log,
            )
        }
}
