package com.example.license

/**
 * Sealed class representing the licensing state of the application.
 */
sealed class LicenseState {
    /** Status check is running */
    object Checking : LicenseState()

    /** Running inside an active trial */
    data class TrialActive(
        val daysLeft: Int,
        val expiresEpoch: Long,
        val message: String
    ) : LicenseState()

    /** Trial has expired */
    data class TrialExpired(
        val message: String
    ) : LicenseState()

    /** A license key is activated */
    data class Activated(
        val key: String,
        val tier: String,
        val expiresAt: String,
        val customerName: String
    ) : LicenseState()

    /** A verification handshake is required */
    data class HandshakeRequired(
        val message: String
    ) : LicenseState()
}
