/*
 * Runs CameraScreen under Robolectric on a plain ComponentActivity with a real GpsCameraViewModel,
 * and checks that a camera capture, a preview-mode capture and a gallery import each store one
 * stamped photo row with its files. showCameraScreen resets the app singletons, builds the
 * activity, takes the activity-scoped ViewModel, turns the map thumbnail off and sets the screen
 * as content. Every test calls it first, because activity and viewModel are lateinit and tearDown
 * reads activity. savedPhoto records the existing photo ids, runs an action and waits for the
 * success message by idling the main looper, then returns the one new row. pick answers the
 * screen's GET_CONTENT request with a file URI.
 */
package com.example.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.data.AppDatabase
import com.example.model.GeoPhoto
import com.example.ui.GpsCameraViewModel
import com.example.ui.theme.MyApplicationTheme
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** CameraScreen composed with the app's own GpsCameraViewModel, as MainActivity composes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    /**
     * An empty compose rule launches no activity of its own, so it only finds nodes once
     * showCameraScreen has set content on the activity built here.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The exact userMessage that savedPhoto waits for; if any other message arrives first,
     * awaitMessage fails its assertEquals instead of waiting on.
     */
    private val saved = "GPS photo stamped & saved successfully!"
    /**
     * JUnit makes a new test instance for each test method, so each test drives its own activity
     * through this controller.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: GpsCameraViewModel

    @After
    fun tearDown() {
        // Robolectric keeps the destroyed activity's window, so the screen is first taken out of
        // composition: that unbinds the camera. Destroying clears the ViewModel and its tracking.
        activity.setContent {}
        rule.waitForIdle()
        // Lifecycle steps run in order, and destroy clears the activity's ViewModelStore, which
        // ends the ViewModel used by the test.
        controller.pause().stop().destroy()
    }

    private fun showCameraScreen() {
        // The reset runs before the activity is set up, so whatever the activity or ViewModel
        // creates on start comes after it.
        TestSupport.resetAppSingletons()
        activity = controller.setup().get()
        // The ViewModel is scoped to this activity, so the instance handed to CameraScreen is the
        // one tearDown's destroy clears.
        viewModel = ViewModelProvider(activity)[GpsCameraViewModel::class.java]
        // No map thumbnail, so stamping never waits on outside tile servers.
        viewModel.updateStampConfig(viewModel.stampConfig.value.copy(showMapThumbnail = false))
        activity.setContent {
            MyApplicationTheme { CameraScreen(viewModel, onNavigateToGallery = {}, onNavigateToCustomizer = {}) }
        }
    }

    // The ViewModel's coroutines resume on the paused main looper, so the wait runs it.
    private fun awaitMessage(message: String) {
        // The condition idles the main looper on every poll, so queued coroutine steps run; the
        // wait ends on the first non-null message, whatever its text, and fails after 20 s.
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            viewModel.userMessage.value != null
        }
        assertEquals(message, viewModel.userMessage.value)
    }

    private fun photos(): List<GeoPhoto> =
        runBlocking { AppDatabase.getInstance(app).geoPhotoDao().getAllPhotos().first() }

    /** Runs [action] and returns the one photo row it added. */
    private fun savedPhoto(action: () -> Unit): GeoPhoto {
        // Ids taken before the action let the new row be told apart from rows that were already
        // stored.
        val before = photos().map { it.id }.toSet()
        action()
        awaitMessage(saved)
        // single throws when the action added no row or more than one, so the test fails rather
        // than picking a row.
        return photos().single { it.id !in before }
    }

    private fun pick(file: File) {
        rule.onNodeWithContentDescription("Import from Gallery").performClick()
        // Robolectric pops the request the import button launched; the next line asserts it is a
        // content pick.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun cameraCaptureSavesStampedPhotoThumbnailAndRow() {
        // Only this test grants permissions; the preview-mode test leaves them ungranted and
        // expects the "Preview Mode" label instead of the camera.
        TestSupport.grantAllPermissions(app)
        showCameraScreen()
        // 16:9 -> 1:1, so the frame the camera hands back is 1080 x 1080.
        rule.onNodeWithText("16:9").performClick()
        val photo = savedPhoto { rule.onNodeWithContentDescription("Capture Photo").performClick() }
        val metadata = viewModel.liveMetadata.value
        // With the 1:1 ratio chosen, the frame and the stored width and height are both 1080.
        assertEquals(1080 to 1080, photo.width to photo.height)
        assertEquals(metadata.latitude, photo.latitude, 1e-9)
        assertEquals(metadata.address, photo.address)
        assertEquals(viewModel.stampConfig.value.template.displayName, photo.templateName)
        val file = File(photo.filePath)
        // The stamped JPEG goes to filesDir/gps_photos and its thumbnail to filesDir/gps_thumbs.
        assertEquals(File(app.filesDir, "gps_photos"), file.parentFile)
        assertTrue(file.length() > 0)
        assertEquals(File(app.filesDir, "gps_thumbs"), File(photo.thumbnailPath!!).parentFile)
        assertTrue(File(photo.thumbnailPath!!).exists())
    }

    @Test
    fun previewModeCaptureStampsTheSimulatedScene() {
        showCameraScreen()
        rule.onNodeWithText("Preview Mode").assertExists()
        val photo = savedPhoto { rule.onNodeWithContentDescription("Capture Photo").performClick() }
        // No ratio is clicked here, so the simulated scene keeps the 1080 x 1920 size.
        assertEquals(1080 to 1920, photo.width to photo.height)
        // The top of the scene is sky.
        val pixel = File(photo.filePath).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(20, 20)
        // Each channel may differ from its expected value by up to 11, which leaves room for JPEG
        // loss at pixel (20, 20).
        assertTrue(abs(Color.blue(pixel) - 0xFC) < 12 && abs(Color.red(pixel) - 0x7D) < 12)
    }

    @Test
    fun pickedImageGoesThroughTheSamePipeline() {
        showCameraScreen()
        val picked = File(app.cacheDir, "picked.jpg")
        // An 800 x 600 solid red bitmap written as a quality-90 JPEG is the file the pick hands
        // back.
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val photo = savedPhoto { pick(picked) }
        // The stored size matches the picked image's 800 x 600, so the import keeps its
        // dimensions.
        assertEquals(800 to 600, photo.width to photo.height)
        assertTrue(File(photo.filePath).exists() && File(photo.thumbnailPath!!).exists())
    }

    @Test
    fun undecodablePickGivesItsMessage() {
        showCameraScreen()
        // The content is plain text, so decoding fails whatever the file's extension.
        val picked = File(app.cacheDir, "notes.jpg").apply { writeText("not an image") }

        pick(picked)
        awaitMessage("Unable to load image from gallery.")
    }
}
