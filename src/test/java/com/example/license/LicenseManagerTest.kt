/*
 * Exercises LicenseManager's offline trial clock, its licence re-verification and its version
 * comparison. Tests write its preferences file directly and pass in a fixed time. The fixed now
 * keeps every trial result independent of the real clock. commit() writes synchronously, so a
 * manager built afterwards reads the seeded values.
 */
package com.example.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.LicenseServer

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The file name and keys written through this file must match the ones LicenseManager reads;
     * otherwise the seeded state would be ignored.
     */
    private val prefs = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)
    /**
     * 86 400 000 ms.
     */
    private val day = 24L * 60 * 60 * 1000
    private val now = 1_750_000_000_000L

    @After
    fun restoreServerSetting() = TestSupport.noLicenseServer()

    private fun seedTrial(expires: Long, lastKnown: Long) {
        prefs.edit()
            .putBoolean("trial_initialized", true)
            .putLong("trial_expires_epoch", expires)
            .putLong("trial_last_known_epoch", lastKnown)
            .commit()
    }

    @Test
    fun trialNeverStartedNeedsHandshake() {
        val status = LicenseManager(context).evaluateOfflineTrial(now)
        assertTrue(status.isHandshakeRequired)
        assertFalse(status.isTrialActive)
    }

    @Test
    fun runningTrialCountsPartDaysUpAndToleratesSmallClockDrift() {
        // Last seen 30 s "in the future": within the one-minute tolerance, not a rollback.
        seedTrial(expires = now + 2 * day + day / 2, lastKnown = now + 30_000L)
        val status = LicenseManager(context).evaluateOfflineTrial(now)
        assertTrue(status.isTrialActive)
        // Two and a half days remain, and a part day counts as a whole one, so the result is 3.
        assertEquals(3, status.trialDaysLeft)
        assertFalse(status.isHandshakeRequired)
    }

    @Test
    fun trialPastItsExpiryIsOver() {
        // An expiry equal to now already counts as over.
        seedTrial(expires = now, lastKnown = now - day)
        val status = LicenseManager(context).evaluateOfflineTrial(now)
        assertFalse(status.isTrialActive)
        assertFalse(status.isHandshakeRequired)
        assertEquals("Trial has expired.", status.message)
    }

    @Test
    fun clockTurnedBackEndsTrialEvenBeforeExpiry() {
        val manager = LicenseManager(context)
        seedTrial(expires = now + 5 * day, lastKnown = now)
        // This call, one day after the last known time, records that later time, which the next
        // call compares against.
        assertTrue(manager.evaluateOfflineTrial(now + day).isTrialActive)
        // The run above recorded now + 1 day; going back to now is a rollback.
        val status = manager.evaluateOfflineTrial(now)
        assertFalse(status.isTrialActive)
        assertTrue(status.message.startsWith("Clock rollback detected"))
    }

    @Test
    fun storedActivationIsDroppedWhenServerSaysUnbound() = runBlocking {
        val server = LicenseServer.start(0, "1.0.1", "https://downloads.example/app.apk", "20 MB", "")
        try {
            System.setProperty("license.server.url", "http://127.0.0.1:${server.address.port}/license.php")
            prefs.edit().putBoolean("is_activated", true).putString("license_key", "ABCD-1234").commit()
            val manager = LicenseManager(context)
            // With this server the stored key is expected to come back unbound. verify returns
            // false and isActivated turns false, so the saved flag alone does not keep the app
            // unlocked.
            assertFalse(manager.verify())
            assertFalse(manager.isActivated)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        val manager = LicenseManager(context)
        // Parts compare as numbers, so 10 beats 9, where comparing the text would rank "10" below
        // "9".
        assertTrue(manager.compareVersions("1.0.10", "1.0.9") > 0)
        // The shorter version is padded, so 1.0.1 against 1.2(.0) is decided at the second part.
        assertTrue(manager.compareVersions("1.0.1", "1.2") < 0)
        // A leading "v" and a trailing zero part do not change the result.
        assertEquals(0, manager.compareVersions("v1.1", "1.1.0"))
    }
}
