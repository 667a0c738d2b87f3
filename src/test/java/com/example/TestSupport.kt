package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import org.robolectric.Shadows.shadowOf

/**
 * Test code only: the device state that a trial started on the licence server leaves behind, so
 * that the app's own offline rules (LicenseManager.evaluateOfflineTrial) find a running trial while
 * no licence server is reachable. Nothing in the app or its start can do this.
 */
object TestSupport {
    private const val DAY_MS = 24L * 60 * 60 * 1000

    fun seedActiveTrial(context: Context, daysLeft: Int = 5) {
        val now = System.currentTimeMillis()
        context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE).edit()
            .putBoolean("trial_initialized", true)
            .putLong("trial_expires_epoch", now + daysLeft * DAY_MS - 60_000L)
            .putLong("trial_last_known_epoch", now)
            .commit()
    }

    /** Points the app at a closed local port: every licence call fails as with no network. */
    fun noLicenseServer() {
        System.setProperty("license.server.url", "http://127.0.0.1:9/license.php")
    }

    fun grantAllPermissions(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
