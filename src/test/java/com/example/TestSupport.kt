package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.example.data.AppDatabase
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

    /**
     * Robolectric gives every test a new Application but keeps static fields: the ViewModel
     * factory, the database singleton and FileProvider's roots would still hold the first test's
     * Application and files.
     * Call in @Before, before any ViewModel or activity is created.
     */
    fun resetAppSingletons() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val database = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun grantAllPermissions(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
