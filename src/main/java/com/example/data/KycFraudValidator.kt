/*
 * Checks Indian identity and business codes by normalizing raw input and matching it against fixed
 * patterns, masks and hashes Aadhaar numbers, and scores onboarding fraud risk. The validators
 * keep no state. assessFraudRisk reuses normalizeCode and doesGstinMatchPan, adds fixed points for
 * each missing or mismatched item, clamps the total and joins the flag names into a summary.
 */
package com.example.data

import java.security.MessageDigest

object KycFraudValidator {
    /**
     * Each code pattern is matched only after normalizeCode, so spaces, hyphens and lowercase
     * letters in the input never cause a rejection.
     */
    private val PAN_REGEX = Regex("^[A-Z]{5}[0-9]{4}[A-Z]$")
    private val GSTIN_REGEX = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")
    private val IFSC_REGEX = Regex("^[A-Z]{4}0[A-Z0-9]{6}$")
    private val AADHAAR_12_REGEX = Regex("^[2-9][0-9]{11}$")
    private val MASKED_AADHAAR_REGEX = Regex("^XXXX-XXXX-[0-9]{4}$")
    private val DL_REGEX = Regex("^[A-Z]{2}[0-9]{2}[A-Z0-9]{9,13}$")
    private val RC_REGEX = Regex("^[A-Z]{2}[0-9]{1,2}[A-Z]{1,3}[0-9]{4}$")
    private val PHONE_REGEX = Regex("^\\+?[0-9\\- ]{10,20}$")

    /**
     * Trims, uppercases and removes every space and hyphen, so " abcde-1234f " becomes
     * "ABCDE1234F".
     */
    fun normalizeCode(raw: String): String = raw.trim().uppercase().replace(" ", "").replace("-", "")

    fun normalizePhone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            // A bare ten-digit number gets the +91 prefix, so "98765 43210" becomes
            // "+919876543210". With 11 to 15 digits the number keeps its own country code after a
            // plus. Any other digit count returns the trimmed input unchanged, and isValidPhone
            // then rejects it by its digit count.
            digits.length == 10 -> "+91$digits"
            digits.length in 11..15 -> "+$digits"
            else -> raw.trim()
        }
    }

    fun isValidPhone(raw: String): Boolean {
        val normalized = normalizePhone(raw)
        val digits = normalized.filter { it.isDigit() }
        // The digit count includes any country code, so "+919876543210" counts 12 digits and
        // passes.
        return normalized.length in 10..20 &&
            digits.length in 10..15 &&
            PHONE_REGEX.matches(normalized)
    }

    fun isValidPan(raw: String): Boolean = PAN_REGEX.matches(normalizeCode(raw))

    fun isValidGstin(raw: String): Boolean = GSTIN_REGEX.matches(normalizeCode(raw))

    fun isValidIfsc(raw: String): Boolean = IFSC_REGEX.matches(normalizeCode(raw))

    /**
     * Non-digits are dropped first, so spaced or hyphenated numbers are accepted. The pattern then
     * needs exactly twelve digits, with a first digit from 2 to 9.
     */
    fun isValidRawAadhaar(raw: String): Boolean {
        val digits = raw.filter { it.isDigit() }
        return AADHAAR_12_REGEX.matches(digits)
    }

    /**
     * Only trimming is applied here, so the uppercase X's, the hyphens and exactly four trailing
     * digits must appear as written.
     */
    fun isValidMaskedAadhaar(raw: String): Boolean = MASKED_AADHAAR_REGEX.matches(raw.trim())

    fun maskAadhaar(raw12Digits: String): String {
        val digits = raw12Digits.filter { it.isDigit() }
        // Inputs with fewer than four digits are left-padded with zeros, so "12" gives
        // "XXXX-XXXX-0012" and the result always fits the masked pattern.
        val last4 = digits.takeLast(4).padStart(4, '0')
        return "XXXX-XXXX-$last4"
    }

    fun sha256Hex(input: String): String {
        // Returns 64 lowercase hex characters, two for each digest byte.
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun isValidDrivingLicense(raw: String): Boolean = DL_REGEX.matches(normalizeCode(raw))

    fun isValidVehicleRc(raw: String): Boolean = RC_REGEX.matches(normalizeCode(raw))

    fun doesGstinMatchPan(gstin: String, pan: String): Boolean {
        val cleanGstin = normalizeCode(gstin)
        val cleanPan = normalizeCode(pan)
        // A malformed GSTIN or PAN returns false, so assessFraudRisk counts it as a mismatch.
        if (!isValidGstin(cleanGstin) || !isValidPan(cleanPan)) {
            return false
        }
        // Characters 3 to 12 of a GSTIN hold the holder's PAN.
        return cleanGstin.substring(2, 12) == cleanPan
    }

    data class RiskAssessment(
        val riskScore: Int,
        val gstinPanMatched: Boolean,
        val flagsSummary: String,
    )

    fun assessFraudRisk(
        role: PortalRole,
        panNumber: String,
        gstin: String,
        drivingLicenseNumber: String,
        vehicleRcNumber: String,
        bankIfsc: String,
        upiId: String,
        primaryDocName: String,
        secondaryDocName: String,
        selfieDocName: String,
    ): RiskAssessment {
        /**
         * The score starts at 10, and each failed check adds fixed points. The GSTIN mismatch
         * check and the missing shipper GSTIN check exclude each other, and at most one role check
         * applies.
         */
        val flags = mutableListOf<String>()
        var score = 10

        val cleanPan = normalizeCode(panNumber)
        val cleanGstin = normalizeCode(gstin)
        /**
         * This stays false when no GSTIN is given, but only a non-blank GSTIN raises the mismatch
         * flag.
         */
        val gstinMatch = cleanGstin.isNotBlank() && doesGstinMatchPan(cleanGstin, cleanPan)

        if (cleanGstin.isNotBlank() && !gstinMatch) {
            score += 45
            flags += "GSTIN_PAN_MISMATCH"
        }

        if (role == PortalRole.SHIPPER && cleanGstin.isBlank()) {
            score += 20
            flags += "MISSING_SHIPPER_GSTIN"
        }

        if (role == PortalRole.FLEET_OWNER && vehicleRcNumber.isBlank()) {
            score += 25
            flags += "MISSING_FLEET_RC"
        }

        if (role == PortalRole.PILOT_DRIVER && drivingLicenseNumber.isBlank()) {
            score += 30
            flags += "MISSING_DRIVER_DL"
        }

        if (primaryDocName.isBlank()) {
            score += 20
            flags += "MISSING_PRIMARY_DOC"
        }

        if (secondaryDocName.isBlank()) {
            score += 10
            flags += "NO_SECONDARY_DOC"
        }

        if (selfieDocName.isBlank()) {
            score += 12
            flags += "NO_LIVE_SELFIE"
        }

        /**
         * Either a UPI ID or an IFSC alone avoids this flag, and neither value is validated here.
         */
        if (upiId.isBlank() && bankIfsc.isBlank()) {
            score += 15
            flags += "NO_PAYOUT_IDENTITY"
        }

        /**
         * A pilot driver with a bad GSTIN and nothing else supplied reaches 10+45+30+20+10+12+15 =
         * 142, which is clamped to 100.
         */
        val bounded = score.coerceIn(0, 100)
        /**
         * The joined flag list is cut to 240 characters.
         */
        val summary = if (flags.isEmpty()) "ALL_CHECKS_PASSED" else flags.joinToString(", ").take(240)
        return RiskAssessment(
            riskScore = bounded,
            gstinPanMatched = gstinMatch,
            flagsSummary = summary,
        )
    }
}
