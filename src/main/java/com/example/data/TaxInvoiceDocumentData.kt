/*
 * Holds, as one immutable value, everything a freight tax invoice shows: header and e-invoice
 * identifiers, trip and party details, freight, fee and GST amounts, and TDS deduction details;
 * money amounts are whole Long values and rates are Double percentages.
 */
package com.example.data

/**
 * As a data class it gets value-based equals, hashCode and copy; nothing here computes or checks
 * the amounts, so the caller must keep related totals consistent.
 */
data class TaxInvoiceDocumentData(
    // Header
    val invoiceNumber: String,
    val invoiceDate: String,
    // GST IRP Compliance
    val irnHash: String,
    val ackNumber: String,
    // Trip / Loading Details
    val tripCode: String,
    val origin: String,
    val destination: String,
    val distanceKm: Long, // Round whole KM
    val vehiclePlate: String,
    val vehicleType: String,
    val goodsCategory: String,
    val ewayBillNumber: String,
    val driverName: String,
    val carrierName: String,
    // Bill To / Bill From
    val consignorName: String,
    val consignorGstin: String,
    val consigneeName: String,
    val consigneeGstin: String,
    // Freight and GST Breakdown
    val baseFreight: Long,
    val surcharge: Long,
    val platformFeePercent: Double,
    val platformFeeModeLabel: String,
    val platformFeeAmount: Long, // Total fee
    val shipperFeeAmount: Long,
    val carrierFeeAmount: Long,
    val taxableValue: Long,
    val igstAmount: Long,
    val totalInvoiceValue: Long,
    // TDS details
    val tdsPercent: Double,
    val tdsAmount: Long,
    val netCarrierPayout: Long,
    val tdsCertificateNo: String,
    val deductorTan: String,
    val deducteePan: String,
    val fiscalQuarter: String
)
