/*
 * Validates email document ids and UPI payment addresses, and holds the fixed catalogues of
 * vehicles, goods, route corridors, fleet permits and default alert subscriptions. Goods entries
 * point at vehicles by id string, for example "tanker_20kl", so those ids must match the ids in
 * defaultVehicleOptions. Fleet presets and the default alert lists are derived from other lists
 * once, when this file's top-level values are first initialized.
 */
package com.example.data

import java.util.Locale

/**
 * This value is already trimmed and lowercased, and it passes the checks in normalizeEmailDocId.
 */
const val BOOTSTRAPPED_ADMIN_EMAIL = "admin@mail.example"

/**
 * This is only matched against lowercased input. Neither side of the "@" allows another "@". The
 * address must end in a dot followed by at least two letters.
 */
private val VALID_EMAIL_REGEX = Regex("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$")
/**
 * The handle is 2 to 64 characters and the provider part is 2 to 32 letters or digits with no dot.
 * The pattern alone allows up to 97 characters, so the 80-character cap in isValidUpiVpa is the
 * limit that applies.
 */
private val VALID_UPI_VPA_REGEX = Regex("^[a-zA-Z0-9._\\-]{2,64}@[a-zA-Z0-9]{2,32}$")

val upiAppOptions = listOf("Google Pay", "PhonePe", "Paytm", "BHIM UPI", "Other UPI ID")

/**
 * Each shortcut without its leading "@" fits the provider part of VALID_UPI_VPA_REGEX.
 */
val upiHandleShortcuts = listOf("@okaxis", "@okhdfcbank", "@okicici", "@ybl", "@paytm", "@upi")

fun normalizeEmailDocId(raw: String): String? {
    val cleaned = raw.trim().lowercase(Locale.ROOT)
    if (cleaned.length !in 3..150 || !VALID_EMAIL_REGEX.matches(cleaned)) return null
    return cleaned
}

/**
 * Only trims and lowercases the input and never rejects it. Use isValidUpiVpa when the input must
 * be checked.
 */
fun normalizeUpiVpa(raw: String): String = raw.trim().lowercase(Locale.ROOT)

/**
 * Normalizes the input first, so a mixed-case entry is accepted in its lowercased form. It is
 * rejected early if it is outside 5 to 80 characters. For example, "Shop.Name@OKAXIS" becomes
 * "shop.name@okaxis" and matches.
 */
fun isValidUpiVpa(raw: String): Boolean {
    val cleaned = normalizeUpiVpa(raw)
    if (cleaned.length !in 5..80) return false
    return VALID_UPI_VPA_REGEX.matches(cleaned)
}

/**
 * Every vehicle category string in defaultVehicleOptions appears here. "All" is the one label that
 * no vehicle carries.
 */
val vehicleCategoryFilters = listOf(
    "All", "Mini & LCV", "Medium Duty", "Containers & Reefer", "Heavy & Trailers", "Specialized"
)

/**
 * This list must stay above fleetVehicleTypePresets. Top-level values initialize in the order they
 * are written, and the presets map over this list. The first string of each entry is the id that
 * defaultGoodsMaterials refers to.
 */
val defaultVehicleOptions = listOf(
    VehicleOption(
        "three_wheeler_cargo", "3-Wheeler Cargo / 0.5 Ton", "APE / MINI",
        "Dim: 5.5ft \u00d7 4.5ft \u00b7 Max 500 kg \u00b7 Intra-city express", "Mini & LCV",
        0.5, 3200L, 350L, 150L
    ),
    VehicleOption(
        "tata_ace", "Tata Ace / 1 Ton", "MINI TRUCK",
        "Dim: 7ft \u00d7 4.8ft \u00b7 Max payload 1,000 kg \u00b7 Hub shuttle", "Mini & LCV",
        1.0, 5400L, 550L, 250L
    ),
    VehicleOption(
        "bolero_pickup", "Bolero Pickup / 1.7 Ton", "PICKUP 8FT",
        "Dim: 8.2ft \u00d7 5ft \u00b7 Max 1,700 kg \u00b7 Fast regional runs", "Mini & LCV",
        1.7, 7600L, 650L, 300L
    ),
    VehicleOption(
        "tata_407", "Tata 407 / 2.5 Ton", "LCV 10FT",
        "Dim: 9.5ft \u00d7 5.5ft \u00b7 Max 2,500 kg \u00b7 Open/Tarpaulin", "Mini & LCV",
        2.5, 9800L, 750L, 300L
    ),
    VehicleOption(
        "eicher_14ft", "14ft Open / 4 Ton", "EICHER 1110",
        "Capacity: 4,000 kg \u00b7 Ideal for industrial pallets", "Medium Duty",
        4.0, 13500L, 950L, 350L, true
    ),
    VehicleOption(
        "closed_17ft", "17ft Closed / 5.5 Ton", "CLOSED 17FT",
        "Weatherproof Lockable \u00b7 FMCG & E-Commerce loads", "Medium Duty",
        5.5, 16200L, 1150L, 450L
    ),
    VehicleOption(
        "open_19ft", "19ft Open / 7.5 Ton", "6-WHEELER",
        "Dim: 19ft \u00d7 7ft \u00b7 Agri bulk, steel & machinery", "Medium Duty",
        7.5, 18800L, 1300L, 550L
    ),
    VehicleOption(
        "container_20ft", "20ft Container / 7 Ton", "CLOSED BODY",
        "Waterproof Sealed \u00b7 High Security Cargo", "Containers & Reefer",
        7.0, 20400L, 1450L, 650L
    ),
    VehicleOption(
        "reefer_22ft", "22ft Reefer / 8 Ton", "COLD CHAIN",
        "Temp -18\u00b0C to +8\u00b0C \u00b7 Pharma, Dairy & Perishables", "Containers & Reefer",
        8.0, 26800L, 2100L, 700L
    ),
    VehicleOption(
        "container_32ft_sxl", "32ft Single-Axle / 9 Ton", "SXL CONTAINER",
        "High-Volume 32ft \u00b7 White Goods, Auto & E-Com", "Containers & Reefer",
        9.0, 28400L, 1950L, 850L
    ),
    VehicleOption(
        "taurus_24ft", "24ft Taurus / 14 Ton", "10-WHEELER",
        "Heavy Rigid Truck \u00b7 Cement, Steel & Bulk Sacks", "Heavy & Trailers",
        14.0, 29600L, 2200L, 950L
    ),
    VehicleOption(
        "trailer_32ft", "32ft Multi-Axle / 18 Ton", "MXL HEAVY",
        "Interstate Bulk Freight \u00b7 Dual-Axle Rated", "Heavy & Trailers",
        18.0, 35200L, 2600L, 1100L
    ),
    VehicleOption(
        "flatbed_40ft", "40ft Flatbed / 25 Ton", "ODC TRAILER",
        "Open Flatbed \u00b7 Heavy Machinery, Steel Coils & ODC", "Heavy & Trailers",
        25.0, 44500L, 3200L, 1450L
    ),
    VehicleOption(
        "hyva_tipper", "Hyva Tipper / 16 Ton", "DUMPER",
        "Hydraulic Tipping Body \u00b7 Sand, Aggregates & Mining", "Specialized",
        16.0, 31800L, 2400L, 900L
    ),
    VehicleOption(
        "tanker_20kl", "Tanker 20 KL / 18 Ton", "LIQUID BULK",
        "SS/MS Pressurized Tanker \u00b7 Chemicals, Oil & Fuel", "Specialized",
        18.0, 38900L, 2750L, 1200L
    )
)

/**
 * These labels match the group strings of defaultGoodsMaterials. "All" is not the group of any
 * entry.
 */
val goodsMaterialGroups = listOf(
    "All", "Industrial", "Building Materials", "Temp Controlled", "Retail & Agri", "Bulk & Fragile"
)

/**
 * The last argument is a vehicle id from defaultVehicleOptions, and several goods share one
 * vehicle: both temperature-controlled entries use "reefer_22ft". Vehicles such as "tata_ace" and
 * "trailer_32ft" are not suggested by any entry here.
 */
val defaultGoodsMaterials = listOf(
    GoodsMaterialOption("Industrial Machinery", "Industrial", "Crane / Heavy Tie-Down", "eicher_14ft"),
    GoodsMaterialOption("Auto Parts (Pallets)", "Industrial", "Palletized / Forklift", "eicher_14ft"),
    GoodsMaterialOption("Textiles, Cotton & Yarn", "Industrial", "Moisture Protected", "closed_17ft"),
    GoodsMaterialOption("Paper Rolls & Packaging", "Industrial", "Dry Enclosed Body", "container_20ft"),
    GoodsMaterialOption("Scrap Metal & Recyclables", "Industrial", "Open Body / Weighbridge", "taurus_24ft"),
    GoodsMaterialOption("Construction & Cement Bags", "Building Materials", "Tarpaulin Covered", "taurus_24ft"),
    GoodsMaterialOption("Steel Coils, Rods & Metals", "Building Materials", "Flatbed / Chained", "flatbed_40ft"),
    GoodsMaterialOption("Sand, Gravel & Aggregates", "Building Materials", "Hydraulic Tipper", "hyva_tipper"),
    GoodsMaterialOption("Timber, Plywood & Marble", "Building Materials", "Braced / Rack Load", "open_19ft"),
    GoodsMaterialOption("Pharma & Cold Chain", "Temp Controlled", "2\u00b0C\u20138\u00b0C Reefer", "reefer_22ft"),
    GoodsMaterialOption("Perishables, Fruits & Dairy", "Temp Controlled", "Chilled / Express", "reefer_22ft"),
    GoodsMaterialOption("FMCG / Packaged Goods", "Retail & Agri", "Stackable Cartons", "closed_17ft"),
    GoodsMaterialOption("Electronics, Appliances & EV", "Retail & Agri", "High-Security Seal", "container_32ft_sxl"),
    GoodsMaterialOption("E-Commerce & Parcels", "Retail & Agri", "Sealed Lockable", "container_20ft"),
    GoodsMaterialOption("Agri Produce, Grains & Seeds", "Retail & Agri", "Bulk Jute Sacks", "open_19ft"),
    GoodsMaterialOption("Chemicals, Resins & Solvents", "Bulk & Fragile", "Hazmat / Tanker", "tanker_20kl"),
    GoodsMaterialOption("Petroleum, Oil & Liquid Bulk", "Bulk & Fragile", "Certified Tanker", "tanker_20kl"),
    GoodsMaterialOption("Furniture, Glass & Shifting", "Bulk & Fragile", "Padded / Helpers", "bolero_pickup")
)

/**
 * Each corridor has two place strings, then two Long values, then a short route label.
 */
val popularCorridors = listOf(
    RouteCorridor(
        "Bhiwandi Logistics Hub, Warehouse 4B",
        "Sanand Industrial Estate, Phase 2, Gujarat", 524L, 11L, "NH 48 TOLLS CLEARED"
    ),
    RouteCorridor(
        "Navi Mumbai, Turbhe MIDC Gate 3",
        "Pune Ind. Park, Chakan Phase II", 140L, 4L, "EXPRESSWAY FASTAG"
    ),
    RouteCorridor(
        "Thane, Majiwada Bypass Logistics Park",
        "Surat Market, Ring Road Textile Zone", 285L, 6L, "NH 48 HEAVY LANE"
    )
)

/** Vehicle title paired with its capacity in tons, derived from the default vehicle list. */
val fleetVehicleTypePresets: List<Pair<String, Double>> =
    defaultVehicleOptions.map { it.title to it.capacityTons }

val fleetPermitPresets = listOf(
    "All India National Permit",
    "State Commercial Permit",
    "Interstate Corridor Permit",
    "Hazmat / ODC Special Permit"
)

/**
 * Takes the apiValue of every toggleable WhatsApp alert preference, in the order that
 * toggleablePreferences lists them. The list is built once, at initialization.
 */
val defaultWhatsAppAlertTypes: List<String> =
    WhatsAppAlertType.toggleablePreferences.map { it.apiValue }

/**
 * Built the same way as the WhatsApp list, using the toggleable email notification preferences.
 */
val defaultEmailAlertTypes: List<String> =
    EmailNotificationType.toggleablePreferences.map { it.apiValue }
