/*
 * Launches MainActivity with ActivityScenario against a licence URL on localhost, then opens
 * Settings from the camera screen. openSettings sets the URL system property, grants permissions,
 * launches and captures the ViewModel, and waits for a trial or activated licence before clicking.
 * Tests that need a server take a free port, open Settings while nothing listens there, then start
 * LicenseServer on it; tearDown closes the scenario, stops the server and calls noLicenseServer.
 * waitFor polls a condition with waitForIdle between checks. The tests cover stamp choices being
 * stored and used by the next capture, unbinding with cancel and confirm, and manual update
 * checks.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.TestSupport
import com.example.data.AppDatabase
import com.example.data.StampPreferences
import com.example.license.LicenseState
import com.example.model.CoordFormat
import com.example.model.StampTemplate
import com.example.service.CoordinateFormatter
import com.example.ui.GpsCameraViewModel
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.LicenseServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StampCustomizerScreenTest {
    /**
     * An empty compose rule, so the rule finds the nodes of whatever activity the scenario
     * launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The licence preferences that the unbind test seeds before launch and reads back afterwards.
     */
    private val vault = app.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)
    /**
     * Nullable so tearDown can run even when a test never launched the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Stays null unless a test starts LicenseServer, so tearDown stops only a server that exists.
     */
    private var server: HttpServer? = null
    private lateinit var viewModel: GpsCameraViewModel

    @Before
    fun forgetEarlierApplication() {
        // Runs before every test so each launch starts with fresh singletons.
        TestSupport.resetAppSingletons()
    }

    @After
    fun tearDown() {
        scenario?.close()
        // stop(0) shuts the server down without waiting for open exchanges.
        server?.stop(0)
        TestSupport.noLicenseServer()
    }

    /**
     * Starts the app behind the gate and opens Settings from the camera screen. The licence URL
     * names [port], where nothing listens yet, so the start-up checks run on the offline rules; a
     * test may start the stand-in there afterwards.
     */
    private fun openSettings(port: Int) {
        // The property is set before launch so the URL with this port is in place when
        // MainActivity starts.
        System.setProperty("license.server.url", "http://127.0.0.1:$port/license.php")
        TestSupport.grantAllPermissions(app)
        // onActivity runs its block on the launched activity before returning, so viewModel is set
        // for the wait below.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            viewModel = ViewModelProvider(it)[GpsCameraViewModel::class.java]
        }
        // Settings is opened only once the licence state is TrialActive or Activated.
        waitFor { viewModel.licenseState.value.let { it is LicenseState.TrialActive || it is LicenseState.Activated } }
        rule.onNodeWithContentDescription("Stamp Settings").performClick()
        rule.onNodeWithText("Settings & Stamp Format").assertExists()
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed before the port is
     * returned, leaving it free for the server.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Work on the IO dispatcher resumes on the paused main looper, which waitForIdle runs. */
    private fun waitFor(condition: () -> Boolean) {
        // Fails with "condition not met within 10 s". Each round sleeps 50 ms, then waitForIdle
        // runs the main looper so work resumed from the IO dispatcher goes ahead.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within 10 s" }
            Thread.sleep(50)
            rule.waitForIdle()
        }
    }

    private fun waitForText(text: String) =
        waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun stampChoicesAreSavedPreviewedAndFollowedByTheNextCapture() {
        TestSupport.seedActiveTrial(app)
        openSettings(9)

        rule.onNodeWithText(StampTemplate.SURVEYOR_FIELD.displayName).performScrollTo().performClick()
        rule.onNodeWithText(StampTemplate.SURVEYOR_FIELD.description).assertExists()
        rule.onNodeWithText(CoordFormat.UTM.displayName).performScrollTo().performClick()
        // The only text field with a SetText action on this screen is the custom note.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Bridge Inspection 7")
        // Idling lets the choices be saved before loadConfig reads them back.
        rule.waitForIdle()

        // A new StampPreferences reads the stored config, so this checks what was written, not
        // what the ViewModel holds.
        val saved = StampPreferences(app).loadConfig()
        assertEquals(StampTemplate.SURVEYOR_FIELD, saved.template)
        assertEquals(CoordFormat.UTM, saved.coordFormat)
        assertEquals("Bridge Inspection 7", saved.customNote)
        val metadata = viewModel.liveMetadata.value
        // Waits for the current coordinates, formatted as UTM, to appear on the preview.
        waitForText(CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, CoordFormat.UTM))

        // Starts at -1 so waitFor ends only when the callback hands back a positive id.
        var savedId = -1L
        // runOnIdle starts the save on the UI thread once the compose tree is idle.
        rule.runOnIdle { viewModel.processAndSavePhoto(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)) { savedId = it } }
        waitFor { savedId > 0 }
        val row = runBlocking { AppDatabase.getInstance(app).geoPhotoDao().getPhotoById(savedId) }!!
        assertEquals(StampTemplate.SURVEYOR_FIELD.displayName, row.templateName)
        // The stored row must carry the template and note chosen on the screen.
        assertEquals("Bridge Inspection 7", row.customNote)
    }

    @Test
    fun unbindAsksFirstThenClearsTheKeyAndRecomputesTheLicence() {
        // The device state an activation leaves; with the server unreachable the app keeps trusting it.
        TestSupport.seedActiveTrial(app)
        // commit writes synchronously, so the activation values are stored before the app starts.
        vault.edit().putBoolean("is_activated", true).putString("license_key", "GPSC-TEST-0001").putString("tier", "PRO").commit()
        val port = freePort()
        openSettings(port)
        // The server starts only after openSettings, so the start-up checks ran with nothing
        // listening on the port.
        server = LicenseServer.start(port, "1.0.1", "http://127.0.0.1/download", "", "")

        rule.onNodeWithText("Unbind / Deactivate This Device").performScrollTo().performClick()
        rule.onNodeWithText("Unbind Device?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Unbind Device?").assertDoesNotExist()
        // Cancelling must leave the activation flag and key in the vault untouched.
        assertTrue(vault.getBoolean("is_activated", false))
        assertEquals("GPSC-TEST-0001", vault.getString("license_key", null))

        rule.onNodeWithText("Unbind / Deactivate This Device").performScrollTo().performClick()
        // Only confirming with "Deactivate" performs the unbind.
        rule.onNodeWithText("Deactivate").performClick()
        // The stand-in grants no trial, so the recomputed state locks the app.
        waitFor { viewModel.licenseState.value is LicenseState.TrialExpired }
        // The default of true makes a missing key fail too, so the flag must be stored as false.
        assertFalse(vault.getBoolean("is_activated", true))
        assertNull(vault.getString("license_key", null))
    }

    /** Starts the licence stand-in announcing [latestVersion] once the app runs, then checks by hand. */
    private fun checkForUpdatesAgainst(latestVersion: String) {
        TestSupport.seedActiveTrial(app)
        val port = freePort()
        openSettings(port)
        // The server announces latestVersion once the app is already running, so only the manual
        // check below sees it.
        server = LicenseServer.start(port, latestVersion, "http://127.0.0.1/download", "24 MB", "Faster GPS lock")
        // The button label carries the running version, v1.0.1.
        rule.onNodeWithText("Check for Updates (v1.0.1)").performScrollTo().performClick()
    }

    @Test
    fun manualUpdateCheckShowsTheNewerRelease() {
        // 1.2.0 is newer than the running 1.0.1, so the dialog must show it with its release note.
        checkForUpdatesAgainst("1.2.0")
        waitForText("Update Available")
        rule.onNodeWithText("GPS Map Camera v1.2.0").assertExists()
        rule.onNodeWithText("Faster GPS lock").assertExists()
    }

    @Test
    fun manualUpdateCheckSaysWhenNothingIsNewer() {
        // The same version as the running one must give the "latest version" message and leave
        // updateInfo null.
        checkForUpdatesAgainst("1.0.1")
        waitForText("You are on the latest version (v1.0.1)")
        assertNull(viewModel.updateInfo.value)
    }
}
