package com.example.license

/**
 * Contains the computed state of the trial.
 *
 * @property isTrialActive true if the trial is running.
 * @property trialDaysLeft Number of trial days remaining.
 * @property expiresEpoch Time at which the trial expires.
 * @property message A descriptive message explaining the status.
 */
data class TrialStatus(
    val isTrialActive: Boolean,
    val trialDaysLeft: Int,
    val expiresEpoch: Long = 0L,
    val message: String,
    val isHandshakeRequired: Boolean = false,
    val isLicensed: Boolean = false
)
