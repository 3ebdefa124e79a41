/*
 * Builds a fixed-layout feature report from an AppAnalysisSnapshot, renders it into a multi-page
 * A4 PDF, and hands the bytes to a save or share target. buildAnalysisDocument mixes static
 * descriptive text with live snapshot and system-config values to produce an AppAnalysisDocument.
 * MultiPagePdfRenderer then walks that model from top to bottom. Each block is drawn at a shared
 * vertical cursor, and a new page opens whenever the next block would cross the content limit. The
 * three public output paths each rebuild the document through renderPdfBytes and always leave a
 * copy in the app cache, exposed through FileProvider. Their failures are caught by runCatching
 * and returned as Result.failure rather than thrown.
 */
package com.example.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.example.ui.formatInr
import com.example.ui.i18n.AppLanguage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generates a complete, exhaustive **Full App Features & Functionalities Analysis PDF** for
 * Truckwala Logistics OS. The report documents every module, RBAC matrix, financial/tax layer,
 * real-time systems, security architecture, and the user's live workspace metrics in a
 * multi-page A4 format.
 *
 * Rendering uses [PdfDocument] from the platform.
 */
object AppAnalysisPdfEngine {

    // ─── A4 portrait @ 72 dpi ───────────────────────────────────────────────
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN_X = 36f
    /**
     * Width available between the two margins. Every full-width box, table row and wrap width is
     * derived from it, so changing MARGIN_X without updating this value misaligns the right edges
     * of all blocks.
     */
    private const val CONTENT_WIDTH = 523f          // 595 - 2*36
    /**
     * Vertical position of the footer divider line. drawFooter puts the divider here and the
     * footer text baselines at y=820, which is inside the 842-point page.
     */
    private const val FOOTER_TOP_Y = 804f
    /**
     * Lower limit for body content, used by ensureSpace. A block moves to a new page when cursorY
     * plus its height would pass 788, which keeps 16 points of clearance above the footer divider
     * at 804.
     */
    private const val MAX_CONTENT_Y = 788f

    // ─── Build document from live snapshot ──────────────────────────────────

    fun buildAnalysisDocument(snapshot: AppAnalysisSnapshot): AppAnalysisDocument {
        // This timestamp appears on the cover meta bar and in every running header. It is
        // formatted once here, so all pages of one render show the same value. Locale.ENGLISH
        // keeps month names and the AM/PM marker in English regardless of the device locale, and
        // hh gives a 12-hour clock.
        val generatedAt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date())
        // Holds the live admin policy values. The KPI list, section 3 and section 8 metrics, and
        // the simulator text all read from this one object, so a single build reflects one
        // configuration.
        val cfg = snapshot.systemConfig

        // Catalog counts come from the shared vehicle and goods lists, so the report follows
        // catalog edits. distinct() collapses repeated category values: for example, ten vehicles
        // spread over four category values gives a tier count of 4.
        val vehicleCount = defaultVehicleOptions.size
        val vehicleCategories = defaultVehicleOptions.map { it.category }.distinct()
        val goodsCount = defaultGoodsMaterials.size
        // The literal "All" entry is excluded, so it is neither counted as a group nor listed as
        // one.
        val goodsGroups = goodsMaterialGroups.filter { it != "All" }
        // Comma-joined English names of every AppLanguage entry. The string is reused in the
        // architecture section's metric value and its localization feature text.
        val languageList = AppLanguage.entries.joinToString(", ") { it.englishName }

        // Rs. 20,000 sample used by the policy simulator text
        val sampleFee20000 = PlatformFeeCalculator.calculate(20_000L, cfg)
        // fromApi maps the stored mode value in cfg to a PlatformFeeMode. Its shortLabel is the
        // text printed beside the fee percent.
        val feeModeLabel = PlatformFeeMode.fromApi(cfg.platformFeeMode).shortLabel

        // Eight label/value pairs. The renderer lays them out four per row, so this list yields
        // exactly two rows of KPI cards. Values too long for a card are shortened with an ellipsis
        // at render time, not here.
        val kpis = listOf(
            "Functional Modules" to "11 End-to-End Suites",
            "User Roles (RBAC)" to "${PortalRole.entries.size} Strict Role Portals",
            "Commercial Vehicles" to "$vehicleCount Types (${vehicleCategories.size} Tiers)",
            "Goods & Materials" to "$goodsCount Categories (${goodsGroups.size} Groups)",
            "Supported Languages" to "${AppLanguage.entries.size} Indian Languages",
            "Active Platform Fee" to "${PlatformFeeCalculator.formatPercent(cfg.platformFeePercent)} ($feeModeLabel)",
            "Active TDS (194C)" to PlatformFeeCalculator.formatPercent(cfg.tdsPercent),
            "Live Workspace Data" to "${snapshot.totalTrips} Trips · ${snapshot.loadBoardCount} Loads",
        )

        // Fixed four-row table content. The renderer word-wraps the three right-hand columns, but
        // prints roleLabel unwrapped in the narrow 82-point first column, so role labels need to
        // stay short.
        val rbacMatrix = listOf(
            RbacMatrixRow(
                roleLabel = "Shipper",
                primaryTabs = "Book Truck, Bids & Quotes, Live Track",
                financialCapabilities = "Wallet & UPI Recharge/Withdraw, Escrow Hold, GST Tax Invoice & Form 16A PDFs",
                complianceAndTools = "Shipper KYC (PAN/GSTIN/Aadhaar), WhatsApp Alerts, Shipper XLSX/CSV Exports",
            ),
            RbacMatrixRow(
                roleLabel = "Fleet Owner",
                primaryTabs = "Load Board, Bids & Quotes, Live Track, Fleet & Drivers",
                financialCapabilities = "Wallet & UPI Settlements, FASTag Reserve Transfer, Net Payout Estimator",
                complianceAndTools = "Transporter KYC (PAN/GSTIN/RC/IFSC), Empty Return Postings, Fleet CRUD, Reports",
            ),
            RbacMatrixRow(
                roleLabel = "Pilot / Driver",
                primaryTabs = "Live Track (GPS Broadcast & POD), Load Board",
                financialCapabilities = "Wallet & UPI Withdrawals, Trip Payout Receipts, FASTag Top-ups",
                complianceAndTools = "Driver KYC (DL/Aadhaar/Selfie), Live GPS Telemetry Broadcaster, 4-Step POD",
            ),
            RbacMatrixRow(
                roleLabel = "System Admin",
                primaryTabs = "All 4 Ops Tabs + Fleet + Dedicated Admin Console",
                financialCapabilities = "Global Fee/TDS Policy Control, Platform Fee Revenue Ledger, Balance Overrides",
                complianceAndTools = "User Provisioning/Suspension, KYC Fraud Queue, Full App Analysis PDF, Audit Logs",
            ),
        )

        // Eleven sections in display order. number is printed as a two-digit tile and badge as a
        // right-aligned pill, and only the first four highlightMetrics of each section are
        // rendered. Snapshot and config values are interpolated at build time, so the PDF is a
        // point-in-time record.
        val sections = listOf(
            // 1. Architecture
            AppAnalysisSection(
                number = 1,
                id = "architecture",
                category = "Core Ops",
                badge = "ARCHITECTURE",
                title = "Platform Architecture, Adaptive UI & Localization",
                summary = "Native Android logistics operating system built on Kotlin, Jetpack Compose Material 3, " +
                    "MVVM reactive StateFlows, Firebase Cloud Firestore real-time synchronization, and 6-language Indian localization.",
                highlightMetrics = listOf(
                    "UI Framework" to "Jetpack Compose M3 + Edge-to-Edge",
                    "State Layer" to "MVVM + StateFlow + Coroutines",
                    "Backend" to "Firebase Auth + Cloud Firestore",
                    "Localization" to "${AppLanguage.entries.size} Languages ($languageList)",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Adaptive Responsive Shell",
                        detail = "Uses BoxWithConstraints and WindowInsets to switch cleanly between Mobile Bottom Navigation Bar (< 840dp) " +
                            "and Tablet/Foldable Navigation Rail (>= 840dp) with constrained readable widths.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Real-Time Cloud Synchronization",
                        detail = "Live Firestore snapshot listeners keep trips, marketplace bids, load board listings, GPS telemetry, " +
                            "wallet ledgers, KYC statuses, and global Admin policies synchronized across devices.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "6-Language Indian Localization",
                        detail = "Runtime language switching with persistent preferences across $languageList via CompositionLocalProvider " +
                            "(LocalAppLanguage / LocalAppStrings).",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Global Operational Banners",
                        detail = "Top-bar real-time status strips for Admin System Announcements, Admin Role Preview sandbox mode, " +
                            "and Role-Specific KYC Fraud Safety reminders.",
                    ),
                ),
            ),

            // 2. Auth & RBAC
            AppAnalysisSection(
                number = 2,
                id = "auth_rbac",
                category = "Compliance & Admin",
                badge = "IDENTITY & RBAC",
                title = "Authentication, Role-Based Access Control & Admin Governance",
                summary = "Secure authentication backed by Firebase Auth and zero-trust Firestore RBAC rules enforcing strict workspace boundaries " +
                    "for Shippers, Fleet Owners, Drivers, and System Administrators.",
                highlightMetrics = listOf(
                    "Current Role" to snapshot.effectiveRole.label,
                    "Managed Directory" to "${snapshot.directoryUsersCount} Users",
                    "Account Status" to if (snapshot.isAdmin) "System Admin Active" else "Role-Scoped Active",
                    "Auth Methods" to "Google SSO (CredentialManager) + Mobile OTP",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Portal Onboarding & Identity",
                        detail = "Supports Google Sign-In via Jetpack Credential Manager and Mobile OTP sign-in workflow with role selection " +
                            "(Shipper, Fleet Owner, Pilot/Driver) and WhatsApp dispatch consent.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Zero-Trust Role Enforcement",
                        detail = "Navigation tabs, Firestore collection reads/writes, and report scopes are dynamically gated by the user's " +
                            "server-backed role profile and pre-provisioned Admin role invites.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Real-Time Account Suspension",
                        detail = "Non-admin accounts marked SUSPENDED by an Administrator are immediately locked into a compliance " +
                            "suspension screen until reinstated.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Admin Role Preview Sandbox",
                        detail = "Administrators can preview Shipper, Fleet Owner, or Pilot/Driver workspaces in one tap with a persistent " +
                            "banner to exit back to full System Admin controls.",
                    ),
                ),
            ),

            // 3. Spot Booking & Master Catalog
            AppAnalysisSection(
                number = 3,
                id = "spot_booking",
                category = "Core Ops",
                badge = "MARKETPLACE",
                title = "Spot Freight Booking & Commercial Fleet Catalog",
                summary = "End-to-end truck booking studio with $vehicleCount commercial vehicle types, $goodsCount goods & material categories, " +
                    "smart vehicle matching, corridor autocomplete, and live transparent fare & platform fee estimation.",
                highlightMetrics = listOf(
                    "Commercial Fleet" to "$vehicleCount Vehicle Types (${vehicleCategories.joinToString("/")})",
                    "Goods Catalog" to "$goodsCount Material Types (${goodsGroups.size} Groups)",
                    "Bookings Status" to if (cfg.allowNewBookings) "Open & Accepting" else "Paused by Admin",
                    "Escrow / Lock" to "${if (cfg.autoEscrowEnabled) "Auto-Escrow ON" else "Manual"} · ${if (cfg.spotRateLockEnabled) "Rate Lock ON" else "Flex"}",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "15 Commercial Vehicle Types (0.5T to 25T)",
                        detail = "Covers Light Cargo (3W Cargo 0.5T, Tata Ace 0.75T, Bolero Pickup 1.5T), Medium (Tata 407 2.5T, Eicher 14ft 4T, 17ft Closed 5T, 19ft Open 7T), " +
                            "Heavy (20ft Container 9T, Taurus 24ft 16T, 32ft SXL/MXL), and Specialized (40ft Flatbed 25T, 22ft Reefer Cold-Chain, Hyva Tipper 18T, 20KL Tanker).",
                    ),
                    AppAnalysisFeatureItem(
                        name = "18 Goods & Material Categories with Auto-Match",
                        detail = "Categorized across Industrial, Building Materials, Temp Controlled, Retail & Agri, and Bulk & Fragile—" +
                            "each displaying handling tags (e.g., 2C-8C Reefer, Hazmat/Tanker, Crane Tie-Down) and auto-recommending the optimal commercial vehicle.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Address Autocomplete & Corridor Presets",
                        detail = "Integrated hub autocomplete and popular Indian freight corridors with automated distance, base freight, fuel surcharge, " +
                            "toll tax, helper charges, transit insurance, and GST invoice toggles.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Live Admin Platform Fee & Wallet Guard",
                        detail = "Calculates live Shipper Payable total (including Shipper/Split platform fee when configured), displays Wallet-Only " +
                            "settlement notice, and honors Admin booking-pause and minimum booking amount rules.",
                    ),
                ),
            ),

            // 4. Bidding & Load Board
            AppAnalysisSection(
                number = 4,
                id = "bidding_loadboard",
                category = "Core Ops",
                badge = "AUCTIONS & LOADS",
                title = "Reverse Auction Bidding, Load Board & Empty Return Matching",
                summary = "Competitive freight marketplace connecting Shippers and Carriers through real-time quotes, counter-offers, filtered load discovery, " +
                    "fleet assignment, and return-trip backhaul monetization.",
                highlightMetrics = listOf(
                    "Active Bids" to "${snapshot.activeBids} Quotes",
                    "Load Board" to "${snapshot.loadBoardCount} Live Loads",
                    "Empty Returns" to "${snapshot.returnTrucksCount} Backhaul Posts",
                    "Fleet Pairing" to "Truck + Driver Selection",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Carrier Bids & Reverse Auction Desk",
                        detail = "Shippers compare carrier bids sorted by Lowest Fare, Top Rated, or Fastest ETA, negotiate individual bids, " +
                            "send Bulk Counter Offers with quick percentage cuts, and inspect itemized platform fee/TDS breakdowns before accepting.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Transporter & Driver Load Board",
                        detail = "Filter live loads by origin/destination corridor (with 1-tap route swap), vehicle type, tonnage chips, and " +
                            "Immediate Dispatch toggle, with live Estimated Net Wallet Payout preview per load.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Instant Accept / Bid with Fleet Assignment",
                        detail = "Fleet Owners attach a specific registered truck and verified driver directly inside the bid or instant-accept " +
                            "dialog, automatically linking vehicle plate and driver to the resulting live trip.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Empty Return Truck Backhaul Board",
                        detail = "Carriers post available empty return capacity with corridor, vehicle type, and expected rate to reduce " +
                            "deadhead mileage and attract direct shipper bookings.",
                    ),
                ),
            ),

            // 5. Live GPS Tracking & Telemetry
            AppAnalysisSection(
                number = 5,
                id = "live_gps",
                category = "Core Ops",
                badge = "TELEMETRY",
                title = "Live Driver & Vehicle GPS Location Tracking",
                summary = "Real-time location telemetry powered by Android Location Services, allowing Drivers and Fleet Owners to broadcast " +
                    "live GPS coordinates while Shippers and Admins monitor route progress and ETA.",
                highlightMetrics = listOf(
                    "In-Transit Trips" to "${snapshot.inTransitTrips} Active",
                    "Delivered Trips" to "${snapshot.deliveredTrips} Completed",
                    "GPS Modes" to "Driver GPS / Vehicle GPS / Hybrid",
                    "Telemetry Feed" to "Cloud /liveTracking Real-Time",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Live Android GPS Broadcasting",
                        detail = "Requests runtime ACCESS_FINE_LOCATION / ACCESS_COARSE_LOCATION permissions cleanly and publishes live latitude, " +
                            "longitude, speed (km/h), heading, accuracy meters, and human-readable location labels.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Single Ping & Continuous Stream Controls",
                        detail = "Drivers and Fleet Owners can either start continuous GPS broadcasting or trigger a 1-tap GPS Ping with selectable " +
                            "source mode (Driver Device GPS, Vehicle GPS Unit, or Hybrid).",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Live Breadcrumbs, Remaining Distance & ETA",
                        detail = "Displays real-time GPS breadcrumb history, remaining distance calculation, live speed telemetry, assigned truck/driver " +
                            "card, and direct shortcuts to FieldOps POD and Tax Invoices.",
                    ),
                ),
            ),

            // 6. FieldOps POD & Escrow Release
            AppAnalysisSection(
                number = 6,
                id = "pod_escrow",
                category = "Core Ops",
                badge = "FIELDOPS POD",
                title = "4-Step Proof of Delivery (POD) & Escrow Settlement",
                summary = "Structured digital delivery handover protocol ensuring tamper-evident cargo verification before releasing " +
                    "escrowed freight funds to the carrier's Truckwala Wallet.",
                highlightMetrics = listOf(
                    "Handover Steps" to "Photos · Checklist · Sign · PIN",
                    "Photo Picker" to "Zero-Permission PickVisualMedia",
                    "Compliance" to "e-Way Bill QR Verification",
                    "Settlement" to "Atomic Wallet Escrow Release",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Dock Photo Capture & Checklist",
                        detail = "Captures loading/unloading proof via Android's Play-compliant Photo Picker alongside a structured physical " +
                            "condition checklist (seal intact, zero moisture/damage, weighbridge verified).",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Digital Signature Canvas & Consignee PIN",
                        detail = "Interactive touch signature pad for consignee sign-off combined with 4-digit delivery verification PIN and " +
                            "e-Way Bill QR code inspection dialog.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Instant Escrow Payout Receipt",
                        detail = "On POD completion, atomically records platform fee revenue in /platformFeeLedger, settles net freight via " +
                            "Truckwala Wallet, and displays an itemized Payout Receipt sheet with direct GST Invoice access.",
                    ),
                ),
            ),

            // 7. Wallet, UPI & FASTag Hub
            AppAnalysisSection(
                number = 7,
                id = "wallet_upi",
                category = "Finance & Tax",
                badge = "FINTECH & UPI",
                title = "Wallet-Only Settlements, NPCI UPI & FASTag Hub",
                summary = "Closed-loop financial hub enforcing Wallet-Only freight settlements with NPCI UPI recharge/withdrawal rails, " +
                    "VPA validation, FASTag toll transfers, and an immutable transaction ledger.",
                highlightMetrics = listOf(
                    "Wallet Balance" to "Rs. ${formatInr(snapshot.walletBalance)}",
                    "FASTag Reserve" to "Rs. ${formatInr(snapshot.fastagBalance)}",
                    "Ledger Entries" to "${snapshot.walletTransactionsCount} Transactions",
                    "Settlement Rail" to "100% Truckwala Wallet + NPCI UPI",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "NPCI UPI Recharge & Withdraw",
                        detail = "Supports UPI deep-link intent launch for GPay, PhonePe, Paytm, and BHIM, validates payer/beneficiary UPI VPAs " +
                            "via strict regex, and logs UTR/reference IDs on every top-up or payout withdrawal.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Wallet-Only Freight Settlement Policy",
                        detail = "All shipper booking escrows, carrier freight payouts, and platform fee/TDS deductions execute exclusively " +
                            "through the Truckwala Wallet for full auditability and instant reconciliation.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "FASTag Toll Reserve Transfer",
                        detail = "Fleet Owners and Drivers can transfer funds instantly from Truckwala Wallet into their linked FASTag toll " +
                            "reserve without leaving the app.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Immutable Wallet Transaction Ledger",
                        detail = "Every credit, debit, UPI recharge, UPI withdrawal, FASTag top-up, and escrow settlement is persisted in " +
                            "append-only /walletTransactions records.",
                    ),
                ),
            ),

            // 8. Admin Platform Fee, TDS & Revenue
            AppAnalysisSection(
                number = 8,
                id = "platform_fee",
                category = "Finance & Tax",
                badge = "REVENUE ENGINE",
                title = "Admin Platform Fee, TDS Sec 194C & Revenue Ledger",
                summary = "Centrally governed monetization engine giving System Administrators real-time control over platform fee percentages, " +
                    "TDS rates, fee bearer modes, floor/cap guardrails, and revenue auditing.",
                highlightMetrics = listOf(
                    "Platform Fee" to "${PlatformFeeCalculator.formatPercent(cfg.platformFeePercent)} · ${PlatformFeeMode.fromApi(cfg.platformFeeMode).shortLabel}",
                    "TDS Rate (194C)" to PlatformFeeCalculator.formatPercent(cfg.tdsPercent),
                    "Floor / Cap" to "Min Rs. ${formatInr(cfg.platformFeeMinInr)} / Max ${if (cfg.platformFeeMaxInr > 0) "Rs. ${formatInr(cfg.platformFeeMaxInr)}" else "Uncapped"}",
                    "Settled Ledger" to "${snapshot.platformFeeLedgerCount} Trips · Rs. ${formatInr(snapshot.totalPlatformFeesCollected)}",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "3 Configurable Fee Bearer Modes",
                        detail = "Supports Carrier Deducts (deducted from carrier payout), Shipper Pays (added to shipper invoice), and " +
                            "50/50 Split (shared evenly between shipper and carrier) via PlatformFeeCalculator.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Live Guardrails & Policy Simulator",
                        detail = "Admin Console includes real-time controls for Platform Fee (0%-25%), TDS Sec 194C (0%-20%), Min Fee Floor, Max Fee Cap, " +
                            "Auto-Escrow, and an interactive Rs. 20,000 freight simulator (Current sample: Fee Rs. ${formatInr(sampleFee20000.totalPlatformFee)}, " +
                            "TDS Rs. ${formatInr(sampleFee20000.tdsAmount)}, Shipper Escrow Rs. ${formatInr(sampleFee20000.shipperEscrowTotal)}, " +
                            "Carrier Net Rs. ${formatInr(sampleFee20000.netCarrierPayout)}).",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Snapshot Locking & Immutable Revenue Ledger",
                        detail = "Each booking and settlement locks the exact fee percent, bearer mode, and amounts onto the TripRecord and " +
                            "appends an immutable /platformFeeLedger entry visible to Admins.",
                    ),
                ),
            ),

            // 9. Fleet & Driver Management
            AppAnalysisSection(
                number = 9,
                id = "fleet_drivers",
                category = "Core Ops",
                badge = "FLEET OPS",
                title = "Fleet Vehicles & Driver Directory Management",
                summary = "Dedicated asset and crew management console for Fleet Owners and Admins to register trucks, track permits/fitness " +
                    "validity, verify drivers, and pair drivers to vehicles in one tap.",
                highlightMetrics = listOf(
                    "Registered Trucks" to "${snapshot.fleetVehiclesCount} Vehicles",
                    "Registered Drivers" to "${snapshot.fleetDriversCount} Drivers",
                    "Asset Controls" to "Full CRUD + Status Toggles",
                    "Dispatch Pairing" to "1-Tap Driver-to-Truck Assignment",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Commercial Vehicle Registry",
                        detail = "Create, edit, update status (Available, On Trip, Maintenance), and delete vehicles with registration plate, " +
                            "vehicle category, payload tonnage, GPS/FASTag readiness flags, National/State permit, and insurance/fitness expiry tracking.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Driver Crew Roster",
                        detail = "Manage driver profiles with contact number, Driving License number & expiry, years of experience, home hub, " +
                            "KYC badge, and availability status (Available, On Duty, Off Duty).",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Direct Pairing & Load Board Sync",
                        detail = "Assign drivers to specific trucks from Fleet Manager and immediately select those paired assets when bidding on loads " +
                            "or broadcasting live GPS.",
                    ),
                ),
            ),

            // 10. KYC, GST Tax Invoice & TDS Form 16A PDFs
            AppAnalysisSection(
                number = 10,
                id = "kyc_tax_pdfs",
                category = "Finance & Tax",
                badge = "KYC & TAX PDFS",
                title = "Anti-Fraud Role KYC, GST Tax Invoices & TDS Form 16A PDFs",
                summary = "Comprehensive Indian logistics compliance layer featuring automated fraud risk scoring per user role plus native A4 PDF " +
                    "generation for GST Tax Invoices and TRACES TDS Form 16A certificates.",
                highlightMetrics = listOf(
                    "Your KYC Status" to snapshot.kycStatus.label,
                    "KYC Risk Score" to "${snapshot.kycRiskScore}/100",
                    "GST Compliance" to "12% IGST Forward Charge (SAC 996511)",
                    "PDF Delivery" to "Downloads/Truckwala · SAF · Share",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "Role-Specific Anti-Fraud KYC Engine",
                        detail = "Tailored verification fields for Shippers (PAN, GSTIN, Masked + SHA-256 Hashed Aadhaar), Fleet Owners " +
                            "(PAN, GSTIN, Vehicle RC, Bank IFSC, UPI VPA), and Drivers (DL + expiry, Aadhaar, Selfie) with automatic " +
                            "GSTIN-to-PAN cross-match validation and 0-100 fraud risk scoring.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Admin KYC Review & Fraud Hold Queue",
                        detail = "Administrators inspect submitted KYC dossiers, risk flags, and document metadata to Approve, Reject with reason, " +
                            "or place accounts on Fraud Safety Hold.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "A4 GST Tax Invoice & Form 16A PDF Engine",
                        detail = "Generates printable A4 PDFs with NIC e-Invoice IRN hash, QR visual, consignor/consignee GSTINs, dynamic Admin " +
                            "platform fee rows, 12% IGST calculation, and Section 194C TDS Form 16A certificates—downloadable directly to " +
                            "Downloads/Truckwala, via SAF Save As, or shared via FileProvider/WhatsApp.",
                    ),
                ),
            ),

            // 11. WhatsApp Alerts, Data Exports, Audits & Security
            AppAnalysisSection(
                number = 11,
                id = "whatsapp_reports_security",
                category = "Compliance & Admin",
                badge = "ALERTS & INTEGRITY",
                title = "WhatsApp Operational Alerts, Exports & Zero-Trust Data Integrity",
                summary = "Operational communication, multi-format BI reporting, automated duplicacy diagnostics, and strict Firestore security enforcement " +
                    "protecting all user and financial records.",
                highlightMetrics = listOf(
                    "WhatsApp Log" to "${snapshot.whatsappAlertsCount} Dispatched Alerts",
                    "Export Formats" to "Multi-Sheet XLSX · CSV · A4 PDF",
                    "Audit Logs" to "${snapshot.auditLogsCount} Immutable Events",
                    "Storage Policy" to "Zero Broad Storage Permissions",
                ),
                features = listOf(
                    AppAnalysisFeatureItem(
                        name = "WhatsApp Operational Alert Center",
                        detail = "Dispatches live GPS pins, booking confirmations, POD payout summaries, Tax Invoice/Form 16A PDF attachments, " +
                            "and custom alerts via native WhatsApp, WhatsApp Business, or wa.me fallback, with granular category toggles " +
                            "and Firestore dispatch logs.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Role-Scoped Excel (XLSX), CSV & Admin-Only Analysis PDF",
                        detail = "Generates formatted multi-sheet Excel workbooks (.xlsx) and UTF-8 BOM CSV exports scoped to Shipper, Fleet Owner, " +
                            "Driver, or System Admin (all 5 scopes), plus this Admin-exclusive multi-page App Features Analysis PDF.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Duplicacy Diagnostic & Auto-Cleaner",
                        detail = "Admin & Account diagnostic utility scans trips, bids, loads, return trucks, and directory records for duplicate " +
                            "entries and safely cleans redundant records while logging audit trails.",
                    ),
                    AppAnalysisFeatureItem(
                        name = "Zero-Trust Firestore Rules & Play Policy Compliance",
                        detail = "Backed by strict owner/participant/admin Firestore security rules verified with automated emulator tests, " +
                            "immutable financial & audit collections, and zero-permission Android storage (Photo Picker, MediaStore Downloads, " +
                            "SAF, FileProvider).",
                    ),
                ),
            ),
        )

        // Path/purpose pairs for the appendix table. Paths are drawn in monospace on a single
        // trimmed line, while purposes are word-wrapped, so a long path gets an ellipsis instead
        // of a second line.
        val firestoreCollections = listOf(
            "/users/{uid}" to "User profiles, RBAC roles, KYC status, wallet/FASTag balances, WhatsApp prefs",
            "/users/{uid}/trips & bids & fleet" to "User-owned trip histories, carrier bids, vehicles, drivers & wallet ledgers",
            "/marketplaceLoads/{id}" to "Spot marketplace freight listings visible to verified shippers, carriers & admins",
            "/returnTrucks/{id}" to "Empty return truck backhaul announcements for deadhead reduction",
            "/liveTracking/{tripId}" to "Real-time Driver/Vehicle GPS coordinates, speed, heading & tracking status",
            "/kycVerifications/{uid}" to "Role-specific KYC records with masked/hashed Aadhaar & fraud risk score",
            "/whatsappAlerts/{id}" to "Timestamped operational WhatsApp dispatch history & attachment logs",
            "/systemConfig/global" to "Admin-governed platform fee %, TDS %, bearer mode, floor/cap & pause flags",
            "/platformFeeLedger/{id}" to "Immutable settled-trip platform fee & TDS revenue ledger (Admin readable)",
            "/roleInvites & /auditLogs" to "Pre-provisioned RBAC role assignments & append-only admin audit trail",
        )

        // The snapshot travels with the document because the renderer reads the user name, email,
        // role, active language and ledger totals directly from it for the cover, footer and
        // policy box.
        return AppAnalysisDocument(
            generatedAtLabel = generatedAt,
            snapshot = snapshot,
            kpis = kpis,
            rbacMatrix = rbacMatrix,
            sections = sections,
            firestoreCollections = firestoreCollections,
        )
    }

    fun suggestedFileName(): String {
        // The stamp is date-only (yyyyMMdd), so every export made on the same calendar day shares
        // one file name. In that case the cache copy written by writeCacheFileForSharing is
        // overwritten.
        val dateStamp = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Date())
        return "Truckwala_App_Features_Analysis_$dateStamp.pdf"
    }

    // ─── Render to bytes ────────────────────────────────────────────────────

    fun renderPdfBytes(snapshot: AppAnalysisSnapshot): ByteArray {
        // Rebuilds the model on every call, so the generated-at label reflects the moment of this
        // call. A new MultiPagePdfRenderer is created each time because render closes its
        // PdfDocument, which leaves an instance unusable afterwards.
        val doc = buildAnalysisDocument(snapshot)
        val renderer = MultiPagePdfRenderer(doc)
        return renderer.render()
    }

    /**
     * Saves a public copy plus a shareable cache copy. Any exception thrown inside, including the
     * error() calls below and I/O failures, becomes Result.failure instead of propagating to the
     * caller.
     */
    fun downloadPdfToDevice(context: Context, snapshot: AppAnalysisSnapshot): Result<SavedPdfResult> = runCatching {
        val fileName = suggestedFileName()
        val bytes = renderPdfBytes(snapshot)
        // The cache copy is written first, before any public-storage attempt. So cacheFileUri in
        // the result is filled whichever storage branch runs below.
        val cacheUri = writeCacheFileForSharing(context, fileName, bytes)
        // Stays null unless the MediaStore insert succeeds, and the pre-Q branch never sets it.
        // Callers therefore have to treat publicUri as optional.
        var publicUri: Uri? = null
        val humanPath: String

        // MediaStore.Downloads and RELATIVE_PATH are available only from API 29 (Q). Older devices
        // take the file-based branch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Truckwala")
                // IS_PENDING=1 keeps the entry hidden from other apps while the bytes are written.
                // The flag is cleared only after the stream is closed, so a partially written PDF
                // is not exposed through MediaStore.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // insert can return null instead of throwing. That case goes to the else branch rather
            // than failing the whole call.
            val inserted = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (inserted != null) {
                // openOutputStream may also return null. The elvis error() turns that into an
                // IllegalStateException, which runCatching converts into a failed Result. A failed
                // write first deletes the pending row, so no hidden entry is left behind.
                runCatching {
                    resolver.openOutputStream(inserted)?.use { out ->
                        out.write(bytes)
                        out.flush()
                    } ?: error("Unable to open Downloads output stream")
                }.onFailure { resolver.delete(inserted, null, null) }.getOrThrow()
                // values is reused here. Clearing it first means the update sends only
                // IS_PENDING=0 and does not re-apply the name, MIME type or relative path.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                // This update publishes the finished file. publicUri and the Downloads path label
                // are set only after it. The label reads the name back, since MediaStore renames a
                // second file of the same name.
                resolver.update(inserted, values, null, null)
                publicUri = inserted
                val savedName = resolver.query(inserted, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileName
                humanPath = "Downloads/Truckwala/$savedName"
            } else {
                // No public copy is written in this branch, yet the call still returns success.
                // publicUri stays null, and only the cache copy written earlier holds the bytes.
                humanPath = "App Reports/$fileName"
            }
        } else {
            // Before Q, the app-specific external Downloads directory is used, which needs no
            // storage permission. cacheDir is the fallback when getExternalFilesDir returns null
            // because external storage is unavailable.
            val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: context.cacheDir
            // The mkdirs() result is ignored. If the folder cannot be created, the outputStream
            // call below throws and runCatching reports the failure.
            val targetDir = File(downloadDir, "Truckwala").apply { mkdirs() }
            val targetFile = File(targetDir, fileName)
            targetFile.outputStream().use { it.write(bytes) }
            humanPath = targetFile.absolutePath
        }

        // sizeBytes is the rendered array length. It is identical for the public and cache copies,
        // since both are written from the same bytes.
        SavedPdfResult(
            fileName = fileName,
            sizeBytes = bytes.size.toLong(),
            downloadLocationLabel = humanPath,
            shareUri = cacheUri,
            downloadUri = publicUri,
        )
    }

    /**
     * Writes into a caller-chosen content URI, such as one returned by a document picker. Unlike
     * downloadPdfToDevice, it does no MediaStore work and no API-level branching.
     */
    fun writePdfToUri(
        context: Context,
        targetUri: Uri,
        snapshot: AppAnalysisSnapshot,
    ): Result<SavedPdfResult> = runCatching {
        val fileName = suggestedFileName()
        val bytes = renderPdfBytes(snapshot)
        // A null stream from openOutputStream becomes an IllegalStateException via error() and is
        // returned as Result.failure. In that case no cache copy is written, because that step
        // comes afterwards.
        context.contentResolver.openOutputStream(targetUri)?.use { out ->
            out.write(bytes)
            out.flush()
        } ?: error("Unable to write PDF to selected location")
        // The cache copy is written only after the target write succeeds. A failed write to
        // targetUri therefore leaves no new shareable file behind.
        val cacheUri = writeCacheFileForSharing(context, fileName, bytes)
        // humanPath carries just the file name here because targetUri is an opaque content URI
        // with no folder path to show.
        SavedPdfResult(
            fileName = fileName,
            sizeBytes = bytes.size.toLong(),
            downloadLocationLabel = fileName,
            shareUri = cacheUri,
            downloadUri = targetUri,
        )
    }

    /**
     * Produces only the FileProvider URI and the file name, ready to hand to a share intent.
     * Nothing is written outside cacheDir.
     */
    fun prepareShareablePdf(context: Context, snapshot: AppAnalysisSnapshot): Result<Pair<Uri, String>> = runCatching {
        val fileName = suggestedFileName()
        val bytes = renderPdfBytes(snapshot)
        val cacheUri = writeCacheFileForSharing(context, fileName, bytes)
        cacheUri to fileName
    }

    private fun writeCacheFileForSharing(context: Context, fileName: String, bytes: ByteArray): Uri {
        // These files live in app-private cache, which the system may clear under storage
        // pressure. The returned URI should therefore be used soon after it is created.
        val cacheDir = File(context.cacheDir, "reports").apply { mkdirs() }
        val cacheFile = File(cacheDir, fileName)
        cacheFile.outputStream().use { it.write(bytes) }
        // The authority must match a FileProvider declared by the app, and that provider's path
        // configuration must cover the reports folder in cacheDir. Otherwise getUriForFile throws
        // IllegalArgumentException, which the callers' runCatching turns into Result.failure.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            cacheFile,
        )
    }

    // ─── Multi-page renderer ────────────────────────────────────────────────

    private class MultiPagePdfRenderer(private val model: AppAnalysisDocument) {
        /**
         * One PdfDocument per renderer instance. Pages are appended in call order, and the
         * document is closed at the end of render.
         */
        private val pdfDoc = PdfDocument()
        /**
         * Incremented before each page is created, so the first page is 1. The same value is
         * passed to PageInfo and printed by drawFooter.
         */
        private var pageNumber = 0
        /**
         * Vertical position, in points from the page top, where the next block starts. Every draw
         * method reads it and advances it by the height it used, and startNewPage resets it.
         */
        private var cursorY = 0f
        /**
         * Non-null only between startNewPage and finishCurrentPage. The draw methods return early
         * when no page is open.
         */
        private var currentPage: PdfDocument.Page? = null
        /**
         * Canvas of currentPage, which becomes unusable once that page is finished. The row loops
         * re-read it after each ensureSpace call because a page break replaces it.
         */
        private var currentCanvas: Canvas? = null

        // Paint tools
        private val navyFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
        }
        private val darkSlateFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1E293B")
        }
        private val orangeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF5C00")
        }
        private val peachTintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFF4ED")
        }
        private val lightSlateFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F8FAFC")
        }
        private val softBlueFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#EFF6FF")
        }
        private val greenTintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#DCFCE7")
        }
        /**
         * Stroke paints are drawn over the matching fill using the same rectangle, giving bordered
         * boxes in two passes.
         */
        private val borderStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            style = Paint.Style.STROKE
            strokeWidth = 0.9f
        }
        private val orangeBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FDBA74")
            style = Paint.Style.STROKE
            strokeWidth = 1.0f
        }
        private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E2E8F0")
            strokeWidth = 0.8f
        }

        private val heroTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 18.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val heroSubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 9.5f
        }
        private val heroTagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FDBA74")
            textSize = 8.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        private val sectionHeadingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 12.0f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C2410C")
            textSize = 7.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val labelMutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 7.8f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val kpiValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 9.8f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val bodyBoldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 9.2f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 8.8f
        }
        private val smallSummaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#475569")
            textSize = 8.7f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        }
        private val tableHeaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 8.0f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val tableCellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1E293B")
            textSize = 8.0f
        }
        private val tableCellBoldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 8.2f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        /**
         * Used for the appendix collection paths and the single revenue line in the policy box.
         */
        private val monoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 8.0f
            typeface = Typeface.MONOSPACE
        }
        private val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 7.8f
        }

        /**
         * The drawing order fixes the layout: cover blocks first, then each section, then the
         * appendix and closing banner. Page breaks are decided on the fly by ensureSpace as each
         * block is reached.
         */
        fun render(): ByteArray {
            // The cover page skips the running header and starts the cursor at 0, because
            // drawCoverHeader paints its own full-width banner from the top edge.
            startNewPage(coverPage = true)
            drawCoverHeader()
            drawExecutiveMetaBar()
            drawKpiScorecard()
            drawRbacMatrixTable()
            drawLiveFinancialPolicyBox()

            // Render every feature section
            model.sections.forEach { section ->
                drawFeatureSection(section)
            }

            drawFirestoreArchitectureTable()
            drawClosingComplianceBanner()

            // The last page is still open at this point. It must be finished, which also draws its
            // footer, before writeTo, because PdfDocument does not write while a page is in
            // progress.
            finishCurrentPage()

            // writeTo serialises all finished pages. close then releases the document, which makes
            // this renderer single-use.
            val out = ByteArrayOutputStream()
            pdfDoc.writeTo(out)
            pdfDoc.close()
            return out.toByteArray()
        }

        // ─── Page Lifecycle ─────────────────────────────────────────────────

        private fun startNewPage(coverPage: Boolean = false) {
            // Finishing first keeps at most one page open, as PdfDocument requires, and stamps the
            // footer on the previous page before the counter moves on. On the first call no page
            // exists and this returns immediately.
            finishCurrentPage()
            pageNumber++
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            val page = pdfDoc.startPage(pageInfo)
            currentPage = page
            currentCanvas = page.canvas

            // Continuation pages get the running header band, which spans y=0 to 36.5. Content
            // begins at 58, leaving about 21 points of space below the band.
            if (!coverPage) {
                drawRunningHeader()
                cursorY = 58f
            } else {
                cursorY = 0f
            }
        }

        private fun finishCurrentPage() {
            // Both guards return when no page is open, so calling this twice, or before the first
            // page, has no effect.
            val page = currentPage ?: return
            val canvas = currentCanvas ?: return
            // The footer is drawn at finish time, when the page number is settled, and it is
            // painted last, on top of everything already on the page.
            drawFooter(canvas, pageNumber)
            pdfDoc.finishPage(page)
            currentPage = null
            currentCanvas = null
        }

        /**
         * Page-break rule used by every block: the caller passes the height it is about to draw,
         * and a fresh page begins if that would cross MAX_CONTENT_Y. For example, a 45-point block
         * at cursorY 760 gives 805 > 788 and moves to a new page. A new page offers only 788 - 58
         * = 730 points, so a taller block still extends past the limit.
         */
        private fun ensureSpace(requiredHeight: Float) {
            if (cursorY + requiredHeight > MAX_CONTENT_Y) {
                startNewPage(coverPage = false)
            }
        }

        // ─── Header & Footer ────────────────────────────────────────────────

        private fun drawRunningHeader() {
            // Called only from startNewPage, right after a non-cover page is created.
            val canvas = currentCanvas ?: return
            // Draws a full-width band from the top edge to y=36, with a thin accent strip from 34
            // to 36.5 overlapping its bottom.
            canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 36f, navyFill)
            canvas.drawRect(0f, 34f, PAGE_WIDTH.toFloat(), 36.5f, orangeFill)

            // This copy of heroTagPaint keeps its bold typeface but overrides colour and size. A
            // new Paint is allocated on every page.
            val headerTitlePaint = Paint(heroTagPaint).apply { color = Color.WHITE; textSize = 8.8f }
            canvas.drawText("TRUCKWALA  ·  COMPLETE APP FEATURES & FUNCTIONALITIES ANALYSIS", MARGIN_X, 22f, headerTitlePaint)

            val rightText = "Generated ${model.generatedAtLabel}"
            // Measuring the text right-aligns it: x = 595 - 36 - width, so the string ends exactly
            // at the right margin.
            val tw = heroSubPaint.measureText(rightText)
            canvas.drawText(rightText, PAGE_WIDTH - MARGIN_X - tw, 22f, heroSubPaint)
        }

        /**
         * canvas is passed in because this runs inside finishCurrentPage, just before
         * currentCanvas is cleared.
         */
        private fun drawFooter(canvas: Canvas, pageNum: Int) {
            // The divider sits at FOOTER_TOP_Y. Both footer texts share baseline 820, with the
            // page label right-aligned using the same measure-and-subtract step as the running
            // header.
            canvas.drawLine(MARGIN_X, FOOTER_TOP_Y, PAGE_WIDTH - MARGIN_X, FOOTER_TOP_Y, dividerPaint)
            canvas.drawText(
                "Truckwala Logistics OS · Full Functional & Technical Analysis Report · Role: ${model.snapshot.effectiveRole.label}",
                MARGIN_X, 820f, footerPaint
            )
            val pageLabel = "Page $pageNum"
            val pw = footerPaint.measureText(pageLabel)
            canvas.drawText(pageLabel, PAGE_WIDTH - MARGIN_X - pw, 820f, footerPaint)
        }

        // ─── Cover Page Drawing ─────────────────────────────────────────────

        private fun drawCoverHeader() {
            // The banner runs from 0 to 112, with an accent strip from 107 to 112. The text
            // baselines at 28, 54, 74 and 93 all fall inside it.
            val canvas = currentCanvas ?: return
            // Solid navy heading block
            canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 112f, navyFill)
            // Solid orange strip below
            canvas.drawRect(0f, 107f, PAGE_WIDTH.toFloat(), 112f, orangeFill)

            canvas.drawText("COMPREHENSIVE PRODUCT & ARCHITECTURE DOSSIER", MARGIN_X, 28f, heroTagPaint)
            canvas.drawText("TRUCKWALA — FULL APP FEATURES ANALYSIS", MARGIN_X, 54f, heroTitlePaint)
            canvas.drawText(
                "End-to-End Freight Marketplace, Reverse Bidding, Live GPS, Wallet/UPI, KYC, GST/TDS PDFs & Admin RBAC",
                MARGIN_X, 74f, heroSubPaint,
            )

            // userName is printed as-is. A blank email is replaced by the placeholder text, so the
            // parentheses never enclose an empty value.
            val userName = model.snapshot.userName
            val userEmail = model.snapshot.userEmail.ifBlank { "Verified Partner" }
            val roleLabel = model.snapshot.effectiveRole.label
            canvas.drawText(
                "Prepared for: $userName ($userEmail)  ·  Role: $roleLabel",
                MARGIN_X, 93f, heroSubPaint,
            )

            // Sets cursorY 14 points below the banner bottom at 112, which is where the meta bar
            // begins.
            cursorY = 126f
        }

        private fun drawExecutiveMetaBar() {
            val canvas = currentCanvas ?: return
            // A 40-point box anchored at cursorY. With the cover cursor at 126, it spans 126 to
            // 166.
            val boxRect = RectF(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + 40f)
            canvas.drawRoundRect(boxRect, 7f, 7f, peachTintFill)
            canvas.drawRoundRect(boxRect, 7f, 7f, orangeBorder)

            // Three label/value columns sit at fixed offsets of 12, 195 and 365 from the margin.
            // The values are neither measured nor trimmed, so they must stay short enough for
            // their column.
            canvas.drawText("GENERATED ON", MARGIN_X + 12f, cursorY + 15f, labelMutedPaint)
            canvas.drawText(model.generatedAtLabel, MARGIN_X + 12f, cursorY + 30f, bodyBoldPaint)

            canvas.drawText("ACTIVE LANGUAGE", MARGIN_X + 195f, cursorY + 15f, labelMutedPaint)
            canvas.drawText("${model.snapshot.activeLanguage.englishName} (6 Supported)", MARGIN_X + 195f, cursorY + 30f, bodyBoldPaint)

            canvas.drawText("COMPLIANCE MODE", MARGIN_X + 365f, cursorY + 15f, labelMutedPaint)
            canvas.drawText("Zero-Trust RBAC · Wallet-Only", MARGIN_X + 365f, cursorY + 30f, bodyBoldPaint)

            // Advances past the 40-point box plus 14 points of spacing, to 180 on the cover.
            cursorY += 54f
        }

        /**
         * Has no ensureSpace call because it runs directly after the meta bar on the cover, where
         * the cursor is at 180. With eight KPIs, this block ends at 304.
         */
        private fun drawKpiScorecard() {
            val canvas = currentCanvas ?: return
            canvas.drawText("1. EXECUTIVE PLATFORM SNAPSHOT & LIVE METRICS", MARGIN_X, cursorY, sectionHeadingPaint)
            cursorY += 12f

            val gap = 8f
            // Four cards with three 8-point gaps across 523 points gives (523 - 24) / 4 = 124.75
            // points per card.
            val blockWidth = (CONTENT_WIDTH - 3 * gap) / 4 // 4 columns
            val blockHeight = 44f

            // chunked(4) yields full rows of four, plus a shorter last row when the count is not a
            // multiple of four. The current eight KPIs give two full rows.
            val rows = model.kpis.chunked(4)
            rows.forEach { rowKpis ->
                rowKpis.forEachIndexed { index, (label, value) ->
                    val startX = MARGIN_X + index * (blockWidth + gap)
                    val rect = RectF(startX, cursorY, startX + blockWidth, cursorY + blockHeight)
                    canvas.drawRoundRect(rect, 6f, 6f, lightSlateFill)
                    canvas.drawRoundRect(rect, 6f, 6f, borderStroke)

                    // Labels are uppercased and drawn untrimmed. Only the value line is shortened
                    // to fit the card.
                    canvas.drawText(label.uppercase(), startX + 8f, cursorY + 15f, labelMutedPaint)
                    // Trim value text to fit the card width
                    val displayVal = trimToWidth(value, kpiValuePaint, blockWidth - 16f)
                    // The value is limited to the card width minus 8 points of padding on each
                    // side, which is 108.75 points.
                    canvas.drawText(displayVal, startX + 8f, cursorY + 32f, kpiValuePaint)
                }
                // Each row uses 44 points of card plus 8 of spacing. With the cursor at 192 after
                // the heading, the rows occupy 192–236 and 244–288, leaving cursorY at 296 before
                // the extra 8 below.
                cursorY += blockHeight + 8f
            }
            cursorY += 8f
        }

        private fun drawRbacMatrixTable() {
            val canvas = currentCanvas ?: return
            // Reserves room for the heading and most of the table. Traced from the cover layout,
            // cursorY is 304 here, and 304 + 195 = 499 stays below 788, so the table starts on the
            // cover page.
            ensureSpace(195f)
            canvas.drawText("2. ROLE-BASED ACCESS CONTROL (RBAC) MATRIX", MARGIN_X, cursorY, sectionHeadingPaint)
            cursorY += 10f

            // Header and row rectangles always span the full CONTENT_WIDTH. Changing any one width
            // therefore means rebalancing the others so the sum stays equal to it.
            val colWidths = floatArrayOf(82f, 130f, 155f, 156f) // total 523
            // Left edges are running sums of the widths: 36, 118, 248 and 403.
            val colX = FloatArray(4)
            colX[0] = MARGIN_X
            colX[1] = colX[0] + colWidths[0]
            colX[2] = colX[1] + colWidths[1]
            colX[3] = colX[2] + colWidths[2]

            // Header Row
            canvas.drawRect(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + 22f, navyFill)
            canvas.drawText("ROLE", colX[0] + 6f, cursorY + 14f, tableHeaderPaint)
            canvas.drawText("WORKSPACE TABS", colX[1] + 6f, cursorY + 14f, tableHeaderPaint)
            canvas.drawText("FINANCIAL & SETTLEMENT", colX[2] + 6f, cursorY + 14f, tableHeaderPaint)
            canvas.drawText("COMPLIANCE & TOOLS", colX[3] + 6f, cursorY + 14f, tableHeaderPaint)
            // The header row is 22 points tall, with its text baseline 14 points from its top.
            cursorY += 22f

            // Rows are laid out one at a time, so a page break can fall between rows, but a single
            // row is never split across pages.
            model.rbacMatrix.forEachIndexed { idx, row ->
                val w1 = wrapText(row.primaryTabs, tableCellPaint, colWidths[1] - 12f)
                val w2 = wrapText(row.financialCapabilities, tableCellPaint, colWidths[2] - 12f)
                val w3 = wrapText(row.complianceAndTools, tableCellPaint, colWidths[3] - 12f)
                // The first column is not wrapped, so it does not count toward maxLines. The floor
                // of 1 keeps a row at least 23 points tall even if every wrapped column were
                // empty.
                val maxLines = maxOf(w1.size, w2.size, w3.size, 1)
                // 12 points of padding plus 11 per line. For example, a row whose longest column
                // wraps to 4 lines is 12 + 44 = 56 points tall.
                val rowHeight = 12f + maxLines * 11f

                // Requests 6 points of margin beyond the row height, although the cursor then
                // advances only by rowHeight.
                ensureSpace(rowHeight + 6f)
                // Re-read after ensureSpace because a page break replaces the canvas. The return
                // ends the whole table if no page is open.
                val c = currentCanvas ?: return

                val bgRect = RectF(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + rowHeight)
                // Odd-indexed rows get the light fill, giving alternating stripes. Every row then
                // gets a border over its full width.
                if (idx % 2 == 1) c.drawRect(bgRect, lightSlateFill)
                c.drawRect(bgRect, borderStroke)

                // The role baseline sits at 15, versus 14 for the wrapped cells. Wrapped lines
                // then step down 11 points each, matching the 11-per-line row height.
                c.drawText(row.roleLabel, colX[0] + 6f, cursorY + 15f, tableCellBoldPaint)
                drawWrappedLines(c, w1, colX[1] + 6f, cursorY + 14f, 11f, tableCellPaint)
                drawWrappedLines(c, w2, colX[2] + 6f, cursorY + 14f, 11f, tableCellPaint)
                drawWrappedLines(c, w3, colX[3] + 6f, cursorY + 14f, 11f, tableCellPaint)

                cursorY += rowHeight
            }
            cursorY += 14f
        }

        /**
         * Recomputes the 20,000 sample from the snapshot's config instead of reading anything
         * precomputed on the model.
         */
        private fun drawLiveFinancialPolicyBox() {
            val cfg = model.snapshot.systemConfig
            val sample = PlatformFeeCalculator.calculate(20000L, cfg)
            val bearerMode = PlatformFeeMode.fromApi(cfg.platformFeeMode)

            // Reserves the 98-point box plus about 12 for the heading. The heading is drawn at
            // cursorY, and the box starts 10 points lower.
            ensureSpace(98f + 12f)
            val canvas = currentCanvas ?: return

            canvas.drawText("3. ACTIVE ADMIN MONETIZATION & TAX POLICY (LIVE SAMPLE: RS. 20,000 FREIGHT)", MARGIN_X, cursorY, sectionHeadingPaint)
            cursorY += 10f

            val boxHeight = 98f
            val rect = RectF(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + boxHeight)
            canvas.drawRoundRect(rect, 8f, 8f, softBlueFill)
            canvas.drawRoundRect(rect, 8f, 8f, borderStroke)

            // 3 Column Split inside box
            val col1X = MARGIN_X + 12f
            // Fixed offsets of 12, 185 and 360 from the margin divide the box into columns of
            // roughly 173, 175 and 163 points. The texts are not trimmed to these columns.
            val col2X = MARGIN_X + 185f
            val col3X = MARGIN_X + 360f

            // Col 1
            canvas.drawText("PLATFORM FEE POLICY", col1X, cursorY + 18f, labelMutedPaint)
            canvas.drawText("${PlatformFeeCalculator.formatPercent(cfg.platformFeePercent)} · ${bearerMode.shortLabel}", col1X, cursorY + 32f, bodyBoldPaint)
            // A cap of 0 or less is shown as None. Any positive cap is formatted as a rupee
            // amount.
            canvas.drawText("Floor: Rs. ${formatInr(cfg.platformFeeMinInr)} · Cap: ${if (cfg.platformFeeMaxInr > 0) "Rs. ${formatInr(cfg.platformFeeMaxInr)}" else "None"}", col1X, cursorY + 46f, tableCellPaint)

            // Col 2
            canvas.drawText("TDS & GST COMPLIANCE", col2X, cursorY + 18f, labelMutedPaint)
            canvas.drawText("TDS Sec 194C: ${PlatformFeeCalculator.formatPercent(cfg.tdsPercent)} (Rs. ${formatInr(sample.tdsAmount)})", col2X, cursorY + 32f, bodyBoldPaint)
            canvas.drawText("GST: 12% IGST Forward Charge (SAC 996511)", col2X, cursorY + 46f, tableCellPaint)

            // Col 3
            canvas.drawText("RS. 20,000 SETTLEMENT SPLIT", col3X, cursorY + 18f, labelMutedPaint)
            canvas.drawText("Shipper Escrow: Rs. ${formatInr(sample.shipperEscrowTotal)}", col3X, cursorY + 32f, bodyBoldPaint)
            canvas.drawText("Carrier Net: Rs. ${formatInr(sample.netCarrierPayout)}", col3X, cursorY + 46f, bodyBoldPaint)

            // Inner divider horizontal
            canvas.drawLine(MARGIN_X + 10f, cursorY + 60f, MARGIN_X + CONTENT_WIDTH - 10f, cursorY + 60f, dividerPaint)

            // Monospace text from y+78 combining the sample's fee split with the snapshot's
            // settled-ledger totals. It wraps at the box's inner width, 10 points a line, so large
            // numbers stay inside the box.
            wrapText(
                "Platform Revenue: Rs. ${formatInr(sample.totalPlatformFee)} (Shipper Rs. ${formatInr(sample.shipperFeeAmount)} + Carrier Rs. ${formatInr(sample.carrierFeeAmount)})  |  Total Settled Ledger: ${model.snapshot.platformFeeLedgerCount} Trips (Rs. ${formatInr(model.snapshot.totalPlatformFeesCollected)})",
                monoPaint, CONTENT_WIDTH - 24f,
            ).forEachIndexed { i, line -> canvas.drawText(line, MARGIN_X + 12f, cursorY + 78f + i * 10f, monoPaint) }

            // Advances past the box plus 16 points of spacing.
            cursorY += boxHeight + 16f
        }

        // ─── Feature Section Pages ──────────────────────────────────────────

        private fun drawFeatureSection(section: AppAnalysisSection) {
            // Estimate required height to avoid orphan headers
            val summaryLines = wrapText(section.summary, smallSummaryPaint, CONTENT_WIDTH - 16f)
            // 34 points are allowed for the metrics grid: the 30-point pills plus part of the
            // 10-point gap below them.
            val metricsHeight = if (section.highlightMetrics.isNotEmpty()) 34f else 0f
            // Estimates the height of the header strip, summary and metrics. For example, a
            // two-line summary with metrics needs 52 + 23 + 34 = 109 points.
            val headerNeeded = 52f + summaryLines.size * 11.5f + metricsHeight

            // The extra 45 points also cover the first feature item, so a section header is not
            // left alone at the bottom of a page. In the example above, the section moves to a new
            // page unless at least 154 points remain.
            ensureSpace(45f + headerNeeded) // header, summary, metrics and room for the first feature

            // Fetched after ensureSpace, so the header lands on the newly opened page if a break
            // happened.
            val canvas = currentCanvas ?: return

            // 1. Section Header Strip
            val headerRect = RectF(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + 26f)
            // A 26-point strip spanning the full content width. All header elements use baselines
            // between 15.5 and 16.5 inside it.
            canvas.drawRoundRect(headerRect, 6f, 6f, darkSlateFill)

            // Accent orange number tile
            val circleRect = RectF(MARGIN_X + 6f, cursorY + 4f, MARGIN_X + 26f, cursorY + 22f)
            canvas.drawRoundRect(circleRect, 4f, 4f, orangeFill)
            // A fresh Paint copy is created for each section, changing only the text size.
            val numPaint = Paint(tableHeaderPaint).apply { textSize = 8.5f }
            // padStart(2, '0') prints numbers below 10 as two digits: 3 becomes "03", while 11
            // stays "11". This keeps single- and double-digit numbers the same width in the
            // 20-point tile.
            canvas.drawText(section.number.toString().padStart(2, '0'), circleRect.left + 4.5f, cursorY + 16f, numPaint)

            // Section Title
            val titleWhite = Paint(sectionHeadingPaint).apply { color = Color.WHITE; textSize = 10.5f }
            // The title starts 34 points from the margin, to the right of the number tile, and is
            // not trimmed. The badge is drawn afterwards over the right end of the strip.
            canvas.drawText(section.title, MARGIN_X + 34f, cursorY + 16.5f, titleWhite)

            // Pill Badge on the right
            val badgeW = badgeTextPaint.measureText(section.badge) + 12f
            // The pill is the measured badge text plus 6 points of padding each side,
            // right-aligned 6 points inside the strip's right edge at 559. For example, text 60
            // points wide gives a 72-point pill from x=481 to 553.
            val badgeRect = RectF(MARGIN_X + CONTENT_WIDTH - badgeW - 6f, cursorY + 5.5f, MARGIN_X + CONTENT_WIDTH - 6f, cursorY + 20.5f)
            canvas.drawRoundRect(badgeRect, 4f, 4f, peachTintFill)
            canvas.drawText(section.badge, badgeRect.left + 6f, cursorY + 15.5f, badgeTextPaint)

            // 34 points is the 26-point strip plus 8 of spacing.
            cursorY += 34f

            // 2. Summary Description
            drawWrappedLines(canvas, summaryLines, MARGIN_X + 6f, cursorY + 4f, 11.5f, smallSummaryPaint)
            // The summary block's height is lines × 11.5 plus 6. Its first baseline was offset 4
            // points below the cursor.
            cursorY += summaryLines.size * 11.5f + 6f

            // 3. Highlight Metrics Grid
            if (section.highlightMetrics.isNotEmpty()) {
                // The number of columns follows the metric count, up to four. With four metrics,
                // each cell is (523 - 18) / 4 = 126.25 points wide; a single metric would take the
                // full 523.
                val gridCols = minOf(section.highlightMetrics.size, 4)
                val cellGap = 6f
                val cellWidth = (CONTENT_WIDTH - (gridCols - 1) * cellGap) / gridCols
                val pillHeight = 30f

                // take(4) drops any metrics beyond four, matching the column count computed above.
                section.highlightMetrics.take(4).forEachIndexed { idx, (mLabel, mValue) ->
                    val startX = MARGIN_X + idx * (cellWidth + cellGap)
                    val pillRect = RectF(startX, cursorY, startX + cellWidth, cursorY + pillHeight)
                    canvas.drawRoundRect(pillRect, 5f, 5f, lightSlateFill)
                    canvas.drawRoundRect(pillRect, 5f, 5f, borderStroke)

                    // Label and value are both trimmed to the cell width minus 10, so neither line
                    // crosses into the next pill.
                    val labelDisplay = trimToWidth(mLabel.uppercase(), labelMutedPaint, cellWidth - 10f)
                    canvas.drawText(labelDisplay, startX + 6f, cursorY + 11f, labelMutedPaint)

                    val valDisplay = trimToWidth(mValue, tableCellBoldPaint, cellWidth - 10f)
                    canvas.drawText(valDisplay, startX + 6f, cursorY + 23f, tableCellBoldPaint)
                }
                // The cursor passes the 30-point pills plus 10 points of spacing.
                cursorY += pillHeight + 10f
            }

            // 4. Feature Items Listing
            section.features.forEach { feature ->
                val dLines = wrapText(feature.detail, bodyPaint, CONTENT_WIDTH - 22f)
                // 14 points for the name line, 11.5 per detail line and 6 of spacing. For example,
                // a three-line detail needs 14 + 34.5 + 6 = 54.5 points.
                val itemHeight = 14f + dLines.size * 11.5f + 6f

                // Each feature is kept whole on one page. A break here moves the bullet, name and
                // detail together.
                ensureSpace(itemHeight)
                // Re-read after ensureSpace because a page break replaces the canvas. The return
                // stops the remaining features if no page is open.
                val c = currentCanvas ?: return

                // Orange bullet dot
                c.drawCircle(MARGIN_X + 8f, cursorY + 4f, 2.5f, orangeFill)
                // Feature Name bold
                c.drawText(feature.name, MARGIN_X + 18f, cursorY + 7.5f, bodyBoldPaint)
                // Feature Detail text
                drawWrappedLines(c, dLines, MARGIN_X + 18f, cursorY + 18f + 1.5f, 11.5f, bodyPaint)

                cursorY += itemHeight
            }

            // 8 points of separation before the next section's height estimate runs.
            cursorY += 8f
        }

        // ─── Appendix: Firestore Architecture & Collections ─────────────────

        private fun drawFirestoreArchitectureTable() {
            // Requires 140 points for the heading, the header row and the first few rows. Later
            // rows break individually below.
            ensureSpace(140f)
            val canvas = currentCanvas ?: return
            canvas.drawText("APPENDIX: CLOUD FIRESTORE DATA MODEL & SECURITY COLLECTIONS", MARGIN_X, cursorY, sectionHeadingPaint)
            cursorY += 10f

            // The path column is 175 points, leaving 523 - 175 = 348 for purposes. After 14 points
            // of padding, 334 of that is used for wrapping.
            val col1W = 175f
            val col2W = CONTENT_WIDTH - col1W

            // Header
            canvas.drawRect(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + 20f, navyFill)
            canvas.drawText("COLLECTION PATH", MARGIN_X + 8f, cursorY + 13f, tableHeaderPaint)
            canvas.drawText("PURPOSE & ACCESS SCOPE", MARGIN_X + col1W + 8f, cursorY + 13f, tableHeaderPaint)
            cursorY += 20f

            // Uses the same alternating stripes and per-row page breaking as the RBAC table.
            model.firestoreCollections.forEachIndexed { idx, (coll, purpose) ->
                val lines = wrapText(purpose, tableCellPaint, col2W - 14f)
                // 10 points plus 11 per wrapped line, for example 21 for one line and 32 for two.
                val rowH = 10f + lines.size * 11f

                ensureSpace(rowH + 4f)
                val c = currentCanvas ?: return

                val rect = RectF(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + rowH)
                if (idx % 2 == 1) c.drawRect(rect, lightSlateFill)
                c.drawRect(rect, borderStroke)

                // Paths are shown on a single line trimmed to 163 points. Because this column is
                // not wrapped, rowH depends only on the purpose text.
                c.drawText(trimToWidth(coll, monoPaint, col1W - 12f), MARGIN_X + 8f, cursorY + 13f, monoPaint)
                drawWrappedLines(c, lines, MARGIN_X + col1W + 8f, cursorY + 13f, 11f, tableCellPaint)

                cursorY += rowH
            }
            cursorY += 14f
        }

        // ─── Closing Banner ─────────────────────────────────────────────────

        private fun drawClosingComplianceBanner() {
            // 58 is the 50-point banner plus spacing. If that does not fit, the banner starts a
            // new page of its own.
            ensureSpace(58f)
            val canvas = currentCanvas ?: return
            val rect = RectF(MARGIN_X, cursorY, MARGIN_X + CONTENT_WIDTH, cursorY + 50f)
            canvas.drawRoundRect(rect, 8f, 8f, greenTintFill)
            canvas.drawRoundRect(rect, 8f, 8f, borderStroke)

            // A copy of bodyBoldPaint with only the colour changed, created when the banner is
            // drawn.
            val greenBold = Paint(bodyBoldPaint).apply { color = Color.parseColor("#15803D") }
            canvas.drawText("VERIFIED PRODUCTION FEATURE AUDIT — TRUCKWALA ANDROID PLATFORM", MARGIN_X + 12f, cursorY + 18f, greenBold)
            canvas.drawText(
                "All 11 modules, RBAC rules, commercial catalogs, live GPS pipelines, UPI Wallet settlements, GST/Form 16A PDFs & Admin controls verified.",
                MARGIN_X + 12f, cursorY + 34f, tableCellPaint,
            )
            // Advances past the banner. render finishes the page right after this, so nothing
            // reads this final cursor value.
            cursorY += 56f
        }

        // ─── Helper Layout Utilities ────────────────────────────────────────

        private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
            // Splitting on any run of whitespace turns spaces, tabs and newlines into single word
            // breaks. Explicit line breaks in the source text are therefore not preserved.
            val words = text.trim().split(Regex("\\s+"))
            // An empty or whitespace-only input splits to a single empty string. It is caught
            // here, so callers get an empty list and reserve zero lines for it.
            if (words.all { it.isBlank() }) return emptyList()

            val lines = mutableListOf<String>()
            val currentLine = StringBuilder()

            for (word in words) {
                // Greedy fill: each word is appended to the current line if the combined text
                // still measures within maxWidth.
                val nextText = if (currentLine.isEmpty()) word else currentLine.toString() + " " + word
                // Measuring with the same paint that later draws the lines keeps wrapping
                // consistent with that paint's size and typeface.
                if (paint.measureText(nextText) <= maxWidth) {
                    currentLine.clear()
                    currentLine.append(nextText)
                } else {
                    // When the word does not fit, the current line is emitted and the word starts
                    // a new one. A single word wider than maxWidth is placed alone on its own line
                    // without being broken, so it can extend past maxWidth.
                    if (currentLine.isNotEmpty()) {
                        lines.add(currentLine.toString())
                        currentLine.clear()
                    }
                    currentLine.append(word)
                }
            }
            // Flushes the last partially filled line, which is non-empty whenever at least one
            // word was processed.
            if (currentLine.isNotEmpty()) {
                lines.add(currentLine.toString())
            }
            return lines
        }

        /**
         * Draws pre-wrapped lines at a fixed step. startY is the first baseline, so callers size
         * their blocks as lines × lineHeight.
         */
        private fun drawWrappedLines(canvas: Canvas, lines: List<String>, x: Float, startY: Float, lineHeight: Float, paint: Paint) {
            lines.forEachIndexed { idx, line ->
                canvas.drawText(line, x, startY + idx * lineHeight, paint)
            }
        }

        /**
         * Single-line truncation used for KPI cards, metric pills and appendix path cells.
         */
        private fun trimToWidth(text: String, paint: Paint, maxWidth: Float): String {
            // Text that already fits is returned unchanged, with no ellipsis added.
            if (paint.measureText(text) <= maxWidth) return text
            var trimmed = text
            // Removes one character at a time until the text with "..." appended fits, costing one
            // measureText per removed character. The loop stops at 3 characters, so very narrow
            // widths still return at least that much plus the ellipsis.
            while (trimmed.length > 3 && paint.measureText("$trimmed...") > maxWidth) {
                trimmed = trimmed.substring(0, trimmed.length - 1)
            }
            // The ellipsis is always appended on this path, even when the loop stopped because of
            // the 3-character floor rather than because the text fit.
            return "$trimmed..."
        }
    }
}
