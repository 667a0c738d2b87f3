/*
 * Holds helpers shared by the gallery, detail and customizer tests, and the gallery tests
 * themselves. BehindLicenceGate is the outer rule, so licence, permissions, location provider and
 * singleton reset are in place before the compose rule launches MainActivity. saveTestPhoto and
 * moveTo act on the ViewModel directly and poll with awaitOnMain, which idles the main looper
 * between checks. openGallery and onAllNodesWithTextCount work through the compose tree, and
 * nextSharedExportText reads the export file behind a chooser's stream URI. The tests save two
 * photos at different fixes, then check list order, search, GPX export of the filtered list, map
 * overview selection, and opening a photo then going back.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.TestSupport
import com.example.data.AppDatabase
import com.example.model.GeoPhoto
import com.example.ui.GpsCameraViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Test setup shared by the gallery, detail and exporter tests: behind the licence gate with a
 * running trial, permissions granted, a GPS provider on, and a fresh photo database.
 */
internal class BehindLicenceGate : ExternalResource() {
    /**
     * ExternalResource runs before() ahead of the wrapped statement, so with this rule outermost
     * all of this happens before MainActivity is launched.
     */
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestSupport.noLicenseServer()
        TestSupport.seedActiveTrial(app)
        TestSupport.grantAllPermissions(app)
        // Location and the GPS provider are switched on in the shadow LocationManager so fixes
        // simulated by moveTo reach the tracker.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The singleton reset is the last step, after the licence and permission state has been
        // seeded.
        TestSupport.resetAppSingletons()
    }
}

/** Saves a photo through the app's own pipeline (stamp, files, Room row, EXIF) with this note. */
internal fun GpsCameraViewModel.saveTestPhoto(note: String): GeoPhoto {
    // No map thumbnail: its tiles would be fetched from the internet.
    updateStampConfig(stampConfig.value.copy(customNote = note, showCustomNote = true, showMapThumbnail = false))
    // processAndSavePhoto reports the new row's id through its callback, which sets this captured
    // variable.
    var savedId: Long? = null
    // A blank 320 x 240 bitmap goes through stamping and saving like a real frame.
    processAndSavePhoto(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) { savedId = it }
    awaitOnMain { savedId != null }
    // The row is read by the callback's id; the double !! makes the test fail if the id or the row
    // is missing.
    return runBlocking { AppDatabase.getInstance(getApplication()).geoPhotoDao().getPhotoById(savedId!!)!! }
}

/** A GPS fix through the framework LocationManager, as the tracker receives it. */
internal fun GpsCameraViewModel.moveTo(lat: Double, lon: Double) {
    val lm = getApplication<Application>().getSystemService(LocationManager::class.java)
    // Accuracy 3 m and the current time make the fix look fresh to the tracker.
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 3f
        time = System.currentTimeMillis()
    })
    // Waits until the ViewModel's live metadata shows exactly this latitude, so later saves carry
    // the new fix.
    awaitOnMain { liveMetadata.value.latitude == lat }
}

/**
 * Polls condition for up to 15 s and throws IllegalStateException "timed out" after that. Each
 * round idles the main looper so posted work resumes, then sleeps 10 ms so background threads can
 * get ahead.
 */
internal fun awaitOnMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Each read builds a new ViewModelProvider but gets back the same activity-scoped instance, so
 * tests and screens share one ViewModel.
 */
internal val AndroidComposeTestRule<*, MainActivity>.viewModel: GpsCameraViewModel
    get() = ViewModelProvider(activity)[GpsCameraViewModel::class.java]

internal fun AndroidComposeTestRule<*, MainActivity>.openGallery() {
    // A semantics click: the "saved" snackbar may still lie over the camera's bottom bar.
    onNodeWithContentDescription("Open Gallery").performSemanticsAction(SemanticsActions.OnClick)
    // Waits up to 10 s until exactly one node carries the gallery title.
    waitUntil(10_000) { onAllNodesWithTextCount("GPS Photo Gallery") == 1 }
}

/**
 * Returns 0 when nothing matches, where onNodeWithText would throw, so it can be used inside
 * waitUntil conditions.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().size

/**
 * The text of the export file that the next share chooser hands on as the FileProvider's URI for
 * it. The file is read directly: opening the URI needs a ParcelFileDescriptor that this JVM
 * setup does not give.
 */
internal fun nextSharedExportText(app: Application): String {
    // Pops the next activity started from the application; the assertion fails if it is not a
    // chooser.
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    // The export is expected under cacheDir/exports with the URI's last path segment as its file
    // name.
    val file = File(app.cacheDir, "exports/${uri.lastPathSegment}")
    // Checking the URI against FileProvider's own for that file, under the packageName.provider
    // authority, proves the file read is the one being shared.
    assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.provider", file), uri)
    return file.readText()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GalleryScreenTest {
    /**
     * Not annotated as a rule itself; it is reached through the RuleChain so it starts after
     * BehindLicenceGate.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindLicenceGate()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Photo A at the default place with a note, then a fix in Paris and photo B. */
    private fun saveTwoPhotos(): Pair<GeoPhoto, GeoPhoto> {
        // Photo A is saved before any fix is simulated, so it keeps the default location; B is
        // saved after the move.
        val a = compose.viewModel.saveTestPhoto("Bridge inspection")
        compose.viewModel.moveTo(48.8584, 2.2945)
        val b = compose.viewModel.saveTestPhoto("Tower survey")
        return a to b
    }

    /**
     * Rows are counted by address, so this works only while A's and B's addresses differ.
     */
    private fun rowCount(photo: GeoPhoto) = compose.onAllNodesWithTextCount(photo.address)

    @Test
    fun listsNewestFirstWithCountAndSearchNarrows() {
        val (a, b) = saveTwoPhotos()
        compose.openGallery()
        compose.onNodeWithContentDescription("List View").performClick()
        // Switching to list view and waiting for one row per address makes the bounds below come
        // from list rows.
        compose.waitUntil(10_000) { rowCount(a) == 1 && rowCount(b) == 1 }
        compose.onNodeWithText("2 photos").assertExists()
        val topA = compose.onNodeWithText(a.address).fetchSemanticsNode().boundsInRoot.top
        val topB = compose.onNodeWithText(b.address).fetchSemanticsNode().boundsInRoot.top
        // A smaller top means higher on screen; B was saved later, so it must sit above A.
        assertTrue("newest first", topB < topA)

        // The screen's only text field with a SetText action is the search box; "Francisco" must
        // drop B and keep A.
        compose.onNode(hasSetTextAction()).performTextInput("Francisco")
        compose.waitUntil(10_000) { rowCount(b) == 0 }
        assertEquals(1, rowCount(a))
        // Lowercase "tower" must match B through its note "Tower survey", so the test expects
        // search to ignore case and cover notes.
        compose.onNode(hasSetTextAction()).performTextReplacement("tower")
        compose.waitUntil(10_000) { rowCount(a) == 0 && rowCount(b) == 1 }
    }

    @Test
    fun exportsOnlyTheListedPhotosAsGpxThroughTheShareChooser() {
        val (a, b) = saveTwoPhotos()
        compose.openGallery()
        compose.onNode(hasSetTextAction()).performTextInput("Tower")
        // Waits on the ViewModel's photo list rather than the screen, so the export below sees
        // only B.
        compose.waitUntil(10_000) { compose.viewModel.savedPhotos.value.map { it.id } == listOf(b.id) }
        compose.onNodeWithContentDescription("Export Photos").performClick()
        compose.onNodeWithText("Export GPX").performClick()
        // Idling lets the click start the chooser before nextSharedExportText pops it.
        compose.waitForIdle()

        val gpx = nextSharedExportText(app)
        // The waypoint must carry B's latitude and longitude as Kotlin prints those Doubles.
        assertTrue(gpx, gpx.contains("<wpt lat=\"${b.latitude}\" lon=\"${b.longitude}\">"))
        assertFalse(gpx, gpx.contains("lat=\"${a.latitude}\""))
    }

    @Test
    fun mapOverviewTapSelectsThePhotoAndShowsItOnTheMap() {
        val (a, _) = saveTwoPhotos()
        compose.openGallery()
        compose.onNodeWithContentDescription("Map Overview").performClick()
        // Before any tap the map shows the newest photo (Paris).
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("48.85840°, 2.29450°") == 1 }
        // Tapping A's row on the map overview selects it for the map.
        compose.onNodeWithText(a.address).performClick()
        // A's coordinates are shown to five decimals once it is selected.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("37.77490°, -122.41940°") == 1 }
        // Selecting on the map overview opens nothing.
        assertNull(compose.viewModel.selectedPhoto.value)
    }

    @Test
    fun openingAPhotoShowsItsDetailAndSystemBackReturnsWithSelectionCleared() {
        val photo = compose.viewModel.saveTestPhoto("Bridge inspection")
        compose.openGallery()
        compose.onNodeWithContentDescription("List View").performClick()
        compose.onNodeWithText(photo.address).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Metadata Details") == 1 }
        assertEquals(photo.id, compose.viewModel.selectedPhoto.value?.id)

        // System back goes through the activity's OnBackPressedDispatcher and must run on the UI
        // thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("GPS Photo Gallery") == 1 }
        assertEquals(0, compose.onAllNodesWithTextCount("Metadata Details"))
        // Going back must clear selectedPhoto as well as close the detail screen.
        assertNull(compose.viewModel.selectedPhoto.value)
    }
}
