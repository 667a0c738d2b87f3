/*
 * Drives MainActivity's permission intro under Robolectric. Before each test, setup resets the app
 * singletons, points licensing at an unreachable server and seeds a running trial, then launches
 * the activity and waits for the intro. Tests tap through the compose rule and answer permission
 * requests with answerPermissionRequest. Together they check the screen that follows the preview
 * choice, a grant and a cancellation.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ui.GpsCameraViewModel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity behind a running trial, started without the permissions it asks for. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PermissionIntroScreenTest {
    /**
     * An empty compose rule is used because ActivityScenario launches the activity; the rule only
     * queries and waits on the compose hierarchy that activity shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    @Before
    fun start() {
        // The order matters: singletons are cleared and the trial seeded before the launch, so the
        // new activity and its ViewModel start from this test's state.
        TestSupport.resetAppSingletons()
        TestSupport.noLicenseServer()
        TestSupport.seedActiveTrial(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The launch completes asynchronously, so the test waits up to 10 s for the intro instead
        // of querying at once and finding no nodes.
        rule.waitUntil(10_000) { shown("Grant Permissions") }
        // The request MainActivity makes on start is answered with a denial, so the intro stays.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
    }

    @After
    fun close() = scenario.close()

    /**
     * This counts matching nodes instead of asserting on one, so it returns false rather than
     * failing when the text is absent, and true when the text appears more than once.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The system answers a permission request through the activity's result dispatch, which also
    // ends the pending request; a cancelled request comes back with no data.
    private fun answerPermissionRequest(result: Int?) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // A null result builds no Intent, which the dispatch below turns into RESULT_CANCELED;
            // otherwise every permission in the array gets the same result code.
            val data = result?.let {
                Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
            }
            shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode,
                if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data
            )
        }
    }

    @Test
    fun continueInPreviewModeShowsTheCameraScreenAndCaptureSaves() {
        scenario.onActivity { activity ->
            // No map thumbnail, so stamping never waits on outside tile servers.
            val viewModel = ViewModelProvider(activity)[GpsCameraViewModel::class.java]
            // Only showMapThumbnail changes; copy keeps every other stamp setting as the ViewModel
            // currently holds it.
            viewModel.updateStampConfig(viewModel.stampConfig.value.copy(showMapThumbnail = false))
        }
        rule.onNodeWithText("Continue in Preview Mode").performClick()
        rule.waitUntil(10_000) { shown("Preview Mode") }

        rule.onNodeWithContentDescription("Capture Photo").performClick()
        // This wait is 20 s, twice the others, because the success message appears only after the
        // photo has been stamped and saved.
        rule.waitUntil(20_000) { shown("GPS photo stamped & saved successfully!") }
    }

    @Test
    fun grantPermissionsAsksAgainAndAGrantOpensTheCamera() {
        rule.onNodeWithText("Grant Permissions").performClick()
        // The grant is set on the application before the result is dispatched, so it is already in
        // place when the activity handles the answer.
        shadowOf(app).grantPermissions(*permissions)
        // Only a request launched by the button can take this answer.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)

        rule.waitUntil(10_000) { !shown("Grant Permissions") }
        rule.onNodeWithContentDescription("Capture Photo").assertExists()
        // After "Continue in Preview Mode" the camera screen shows "Preview Mode", so its absence
        // here shows the granted path opened the normal camera.
        assertTrue(!shown("Preview Mode"))
    }

    @Test
    fun aCancelledRequestKeepsTheIntro() {
        rule.onNodeWithText("Grant Permissions").performClick()
        answerPermissionRequest(null)

        // waitForIdle lets the UI settle after the cancelled result, so the checks below see the
        // state that follows it rather than the one before.
        rule.waitForIdle()
        assertTrue(shown("Grant Permissions"))
        rule.onNodeWithContentDescription("Capture Photo").assertDoesNotExist()
    }
}
