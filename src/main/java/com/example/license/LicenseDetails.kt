/*
 * Holds one snapshot of license activation, tier, expiry, customer, device and trial state.
 */
package com.example.license

data class LicenseDetails(
    val isActivated: Boolean,
    val licenseKey: String?,
    val tier: String,
    val expiresAt: String,
    val customerName: String?,
    val deviceId: String,
    val deviceModel: String,
    val trialDaysLeft: Int,
    val trialExpiresEpoch: Long
)
