/*
 * Tests the photo detail screen reached from the gallery list of MainActivity, behind the same
 * BehindLicenceGate rule. openSavedPhoto saves a photo through the pipeline, opens the gallery in
 * list view and taps its row, waiting until "Metadata Details" is shown. Each test then uses one
 * control and checks where its effect lands: the Room row through storedPhoto, the photo and
 * thumbnail files, the share chooser intent, MediaStore inserts recorded by the content resolver
 * shadow, or the latest toast. One test calls loadMiniMapTiles directly on the IO dispatcher to
 * check what a cancelled load leaves in its state.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.model.GeoPhoto
import com.example.model.MapTileType
import com.example.service.MetadataExporter
import com.example.ui.components.loadMiniMapTiles
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// 320dp wide: wider, the note dialog's text field never lets Robolectric idle
// (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp-xhdpi")
class PhotoDetailScreenTest {
    /**
     * Launched only after BehindLicenceGate has run, because the RuleChain below puts the gate
     * outside it.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindLicenceGate()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A photo saved through the pipeline, opened from the gallery list. */
    private fun openSavedPhoto(): GeoPhoto {
        // The note "Bridge inspection" is stamped and stored with the photo that the tests then
        // open.
        val photo = compose.viewModel.saveTestPhoto("Bridge inspection")
        compose.openGallery()
        compose.onNodeWithContentDescription("List View").performClick()
        compose.onNodeWithText(photo.address).performClick()
        // The "Metadata Details" label marks that the detail screen is showing before any test
        // acts on it.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Metadata Details") == 1 }
        return photo
    }

    /**
     * Reads the Room row on the test thread; it is null once the photo has been deleted.
     */
    private fun storedPhoto(id: Long) = runBlocking { AppDatabase.getInstance(app).geoPhotoDao().getPhotoById(id) }

    @Test
    fun noteEditIsStoredAndShown() {
        val photo = openSavedPhoto()
        compose.onNodeWithText("Edit Note").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Pier 7 checked")
        compose.onNodeWithText("Save").performClick()
        // Waits on the stored row, not the screen, so the test passes only once the edit has
        // reached the database.
        compose.waitUntil(10_000) { storedPhoto(photo.id)?.customNote == "Pier 7 checked" }

        compose.onNodeWithText("Metadata Details").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Pier 7 checked") == 1 }
        // The note may sit below the fold, so it is scrolled into view before it is checked as
        // displayed.
        compose.onNodeWithText("Pier 7 checked").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun deleteAfterConfirmRemovesTheRowAndBothFiles() {
        val photo = openSavedPhoto()
        compose.onNodeWithContentDescription("Delete Photo").performClick()
        // The first click only opens the confirm dialog; nothing is deleted until "Delete" is
        // pressed.
        compose.onNodeWithText("Delete Stamped Photo?").assertExists()
        compose.onNodeWithText("Delete").performClick()

        // Both parts must hold: the row is gone and the screen has gone back to the gallery.
        compose.waitUntil(10_000) { storedPhoto(photo.id) == null && compose.onAllNodesWithTextCount("GPS Photo Gallery") == 1 }
        assertFalse(File(photo.filePath).exists())
        // Deleting must remove the thumbnail as well as the stamped photo.
        assertFalse(File(photo.thumbnailPath!!).exists())
        assertEquals(0, compose.onAllNodesWithTextCount(photo.address))
        // The deleted photo must no longer be the ViewModel's selection.
        assertNull(compose.viewModel.selectedPhoto.value)
    }

    @Test
    fun shareSendsTheJpegThroughTheFileProviderWithTheTextSummary() {
        val photo = openSavedPhoto()
        compose.onNodeWithContentDescription("Share Photo").performClick()

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.provider", File(photo.filePath)), uri)
        // Masking with the read grant flag checks that it is set while ignoring any other flags on
        // the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The text extra must equal MetadataExporter's summary of the photo as it was saved.
        assertEquals(MetadataExporter.generateTextSummary(photo), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun exportToGalleryInsertsOneImageIntoMediaStore() {
        openSavedPhoto()
        compose.onNodeWithText("Export").performClick()

        @Suppress("DEPRECATION")
        val inserts = shadowOf(app.contentResolver).insertStatements
        // Exactly one insert: one JPEG image into external images, with its MIME type set.
        assertEquals(1, inserts.size)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts[0].uri)
        assertEquals("image/jpeg", inserts[0].contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test
    fun openInMapsWithNoMapsAppSaysSoInsteadOfCrashing() {
        openSavedPhoto()
        // With activity checks on, Robolectric throws ActivityNotFoundException when nothing
        // handles a started intent, so the app's handling of that case is exercised.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Open Map").performClick()
        assertEquals("No maps app found", ShadowToast.getTextOfLatestToast())

        // Clearing the toasts means the second assertion cannot pass on the first toast.
        ShadowToast.reset()
        compose.onNodeWithText("Metadata Details").performClick()
        // The second entry point sits in Metadata Details and may need scrolling to reach.
        compose.onNodeWithText("Open Maps").performScrollTo().performClick()
        assertEquals("No maps app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCancelledTileLoadLeavesTheNewerTilesInPlace() {
        // A one-tile map holding a single 1 x 1 bitmap, put in the state before the load starts.
        val newer = mapOf("0,0" to Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).asImageBitmap())
        val tiles = mutableStateOf(newer)
        // Coil answers on the main looper, which does not turn while this thread sleeps, so the
        // load is still waiting for its first tile when it is cancelled.
        val load = CoroutineScope(Dispatchers.IO).launch {
            loadMiniMapTiles(app, 10, 13, 20, 23, tiles, mutableStateOf(MapTileType.STANDARD), mutableStateOf(18))
        }
        // 300 ms gives the load time to start and reach its wait for tiles.
        Thread.sleep(300)
        load.cancel()
        // Idling the main looper lets the cancelled job run to completion.
        awaitOnMain { load.isCompleted }
        // assertSame checks identity: the cancelled load wrote no map at all, not even an equal
        // one.
        assertSame(newer, tiles.value)
    }

    @Test
    fun metadataJsonExportIsHandedToTheShareChooser() {
        val photo = openSavedPhoto()
        compose.onNodeWithContentDescription("Export Metadata").performClick()
        compose.onNodeWithText("Export JSON").performClick()

        val json = nextSharedExportText(app)
        // The shared JSON's id field must be the opened photo's id.
        assertEquals(photo.id, JSONObject(json).getLong("id"))
    }
}
