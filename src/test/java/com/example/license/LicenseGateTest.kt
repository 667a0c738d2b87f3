/*
 * Launches MainActivity under Robolectric and drives its licence and update dialogs through
 * Compose semantics. Each test either starts a local LicenseServer on a free port and points the
 * "license.server.url" system property at it, or starts none to model no server. The activity is
 * launched only after that step, so the app sees the setting from its start. Assertions wait for
 * visible text through shown and waitFor, and read the live LicenseState from the activity's
 * GpsCameraViewModel. App singletons are reset before each test, and the scenario, server and
 * server setting are torn down after it.
 */
package com.example.license

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.TestSupport
import com.example.ui.GpsCameraViewModel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.LicenseServer

/**
 * MainActivity started as Android would, against the licence stand-in or no server at all. The
 * width stays at Robolectric's 320dp: from about 340dp a text field in a dialog never lets Compose
 * go idle under Robolectric (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp-xhdpi")
class LicenseGateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val downloadUrl = "https://downloads.example/gps-camera-1.2.0.apk"
    /**
     * Stays null in tests that never start a server, so tearDown only stops a server that exists.
     */
    private var server: HttpServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun forgetEarlierApplication() {
        TestSupport.resetAppSingletons()
    }

    @After
    fun tearDown() {
        // The activity is closed before its server is stopped.
        scenario?.close()
        server?.stop(0)
        TestSupport.noLicenseServer()
    }

    private fun startStandIn(latestVersion: String) {
        // Port 0 lets the operating system pick a free port. The size, notes and requirements
        // passed here are the texts the update dialog test expects later; for example, "24.5 MB"
        // appears as "Size: 24.5 MB".
        val started = LicenseServer.start(0, latestVersion, downloadUrl, "24.5 MB", "Faster capture", "Android 8.0 or later")
        server = started
        System.setProperty("license.server.url", "http://127.0.0.1:${started.address.port}/license.php")
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Counting all matching nodes returns false when the text is absent, where asserting a single
     * node would throw. It also tolerates the text appearing more than once.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws after 10 000 ms, so text that never appears fails the test here.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    private fun viewModel(): GpsCameraViewModel {
        lateinit var vm: GpsCameraViewModel
        // onActivity runs the block on the main thread before it returns, so vm is set by the time
        // it is read. The provider returns the instance held in the activity's ViewModelStore, so
        // the test reads the state the screen shows.
        scenario!!.onActivity { vm = ViewModelProvider(it)[GpsCameraViewModel::class.java] }
        return vm
    }

    @Test
    fun standInRefusingTrialLocksAppWithItsReason() {
        startStandIn("1.0.1")
        launch()
        // With 1.0.1 as the latest version no update dialog appears, so the server's refusal
        // reason is what locks the app.
        waitFor("No free trial is available for this device.")
        rule.onNodeWithText("App Locked").assertExists()
    }

    @Test
    fun noServerShowsHandshakeAndSyncEndsInError() {
        launch()
        waitFor("Internet Connection Required")
        rule.onNodeWithText("Sync Online & Start Trial").performClick()
        waitFor("Unable to connect to license server. Please verify your internet connection.")
        // With nothing listening, a failed sync is expected to leave the gate waiting for a
        // handshake, neither locked nor unlocked.
        assertTrue(viewModel().licenseState.value is LicenseState.HandshakeRequired)
    }

    @Test
    fun emptyAndRefusedKeysShowErrorsAndAppStaysLocked() {
        startStandIn("1.0.1")
        launch()
        waitFor("App Locked")
        rule.onNodeWithText("Enter License Key").performClick()
        // Verifying before typing anything tests the empty-key path first, then a key the server
        // does not accept.
        rule.onNodeWithText("Verify Key").performClick()
        waitFor("License Key cannot be empty.")
        // The key dialog has one editable field, so hasSetTextAction finds it without a test tag.
        rule.onNode(hasSetTextAction()).performTextInput("abcd-1234")
        rule.onNodeWithText("Verify Key").performClick()
        waitFor("License key is not valid for this app.")

        // While locked, back must not close the dialog.
        @Suppress("DEPRECATION")
        ShadowDialog.getLatestDialog().onBackPressed()
        // Lets Compose settle after the back press before checking that the dialog is still open.
        rule.waitForIdle()
        rule.onNodeWithText("Activate License").assertExists()
        assertTrue(viewModel().licenseState.value is LicenseState.TrialExpired)
    }

    @Test
    fun runningTrialShowsBannerWithDaysLeftAndDismissHidesIt() {
        TestSupport.seedActiveTrial(app, daysLeft = 5)
        TestSupport.grantAllPermissions(app)
        launch()
        waitFor("Trial: 5 days left")
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.waitUntil(10_000) { !shown("Trial: 5 days left") }
    }

    @Test
    fun newerVersionOpensUpdateDialogWhoseDownloadOpensItsUrl() {
        startStandIn("1.2.0")
        launch()
        waitFor("Update Available")
        rule.onNodeWithText("GPS Map Camera v1.2.0").assertExists()
        rule.onNodeWithText("Size: 24.5 MB").assertExists()
        rule.onNodeWithText("Faster capture").assertExists()
        rule.onNodeWithText("Requirements: Android 8.0 or later").assertExists()

        rule.onNodeWithText("Download").performClick()
        // Download leaves the app through an intent. Robolectric records the intent instead of
        // starting an activity, so its action and URL can be checked.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(downloadUrl, opened.dataString)

        rule.onNodeWithText("Later").performClick()
        rule.waitUntil(10_000) { !shown("Update Available") }
    }

    @Test
    fun manualCheckWithNothingNewerSaysUpToDate() {
        startStandIn("1.0.1")
        launch()
        waitFor("App Locked")
        // Called directly on the ViewModel while the app is locked. With manual = true, an
        // up-to-date answer is expected on screen, naming the server's latest version.
        viewModel().checkForUpdates(manual = true)
        waitFor("You are on the latest version (v1.0.1)")
        assertTrue(!shown("Update Available"))
    }
}
