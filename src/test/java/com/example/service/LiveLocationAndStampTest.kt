/*
 * Drives GpsCameraViewModel and PhotoStamper under Robolectric with shadowed location, camera and
 * geocoder services. The first two tests seed a trial, grant permissions and enable GPS, then
 * build the ViewModel and let its main-looper start-up run. They then push locations and watch
 * liveMetadata until the geocoded fields or the new position arrive. SharedAnswerGeocoder gives
 * every Geocoder the same address list, which a test can replace between locations. The last test
 * stamps a plain bitmap with each template, saves it as JPEG, adds EXIF data and reads the GPS
 * position back.
 */
package com.example.service

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.model.StampTemplate
import com.example.ui.GpsCameraViewModel
import com.example.ui.screens.awaitOnMain
import com.example.ui.screens.moveTo
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Robolectric's own ShadowGeocoder keeps its answers per Geocoder instance, and LocationTracker
 * makes a new Geocoder for every lookup, so this shadow answers every instance from one list.
 */
@Implements(Geocoder::class)
class SharedAnswerGeocoder {
    companion object {
        /**
         * Held in the companion, so one list serves every Geocoder instance. Each test that uses
         * it assigns it before the lookup it should answer.
         */
        var addresses: List<Address> = emptyList()
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        // Only this callback form of getFromLocation is replaced, and the answer is capped at
        // maxResults.
        listener.onGeocode(addresses.take(maxResults))
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveLocationAndStampTest {

    @Test
    @Config(shadows = [SharedAnswerGeocoder::class])
    fun locationFixReachesLiveMetadataWithAddressAndSpeed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestSupport.seedActiveTrial(app)
        TestSupport.noLicenseServer()
        TestSupport.grantAllPermissions(app)
        SharedAnswerGeocoder.addresses = listOf(Address(Locale.US).apply {
            setAddressLine(0, "1 Harbour St, Sydney NSW 2000")
            locality = "Sydney"
            adminArea = "NSW"
            countryName = "Australia"
            postalCode = "2000"
        })
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val backCamera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(backCamera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // The back camera's 4000 × 3000 pixel array is 12 000 000 pixels, which the ViewModel
        // shows as "12.0 MP".
        shadowOf(backCamera).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", backCamera)

        val viewModel = GpsCameraViewModel(app)
        // The resolution is available as soon as the ViewModel is built, before the main looper
        // runs.
        assertEquals("12.0 MP (4000 × 3000)", viewModel.liveMetadata.value.cameraResolution)
        // Runs what the ViewModel posted to the main thread before any location is sent.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.8688
            longitude = 151.2093
            altitude = 58.0
            accuracy = 3.5f
            speed = 10f // m/s
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

        // The reverse geocode runs on the IO dispatcher, so wait for it in real time.
        val deadline = System.currentTimeMillis() + 10_000
        // The loop ends once the city arrives or after 10 s. On a timeout the assertions below
        // fail rather than hang.
        while (viewModel.liveMetadata.value.city != "Sydney" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val live = viewModel.liveMetadata.value
        assertEquals(-33.8688, live.latitude, 1e-9)
        assertEquals(151.2093, live.longitude, 1e-9)
        assertEquals(58.0, live.altitudeMeters, 1e-9)
        assertEquals(3.5f, live.accuracyMeters, 0f)
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals(36f, live.speedKmh, 0.001f)
        assertTrue(live.isGpsActive)
        assertEquals("1 Harbour St, Sydney NSW 2000", live.address)
        assertEquals("Sydney", live.city)
        assertEquals("Australia", live.country)
    }

    @Test
    @Config(shadows = [SharedAnswerGeocoder::class])
    fun aLaterFixInSanFranciscoKeepsItsGeocodedAddress() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestSupport.seedActiveTrial(app)
        TestSupport.noLicenseServer()
        TestSupport.grantAllPermissions(app)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val address = "1 Market St, San Francisco, CA 94105"
        SharedAnswerGeocoder.addresses = listOf(Address(Locale.US).apply {
            setAddressLine(0, address)
            locality = "San Francisco"
            countryName = "United States"
        })
        val viewModel = GpsCameraViewModel(app)
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.moveTo(37.7936, -122.3958)
        // Waits until the first lookup's address is shown, so the empty list below affects only
        // the next lookup.
        awaitOnMain { viewModel.liveMetadata.value.address == address }

        // The next lookup finds nothing, so the next fix must leave the shown address as it is.
        SharedAnswerGeocoder.addresses = emptyList()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.7937
            longitude = -122.3957
            // Past the tracker's 1.5 s minimum interval after moveTo's fix, which has none set
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + 2_000_000_000L
        })
        // Waiting for the new latitude confirms the second location was handled before the address
        // is checked.
        awaitOnMain { viewModel.liveMetadata.value.latitude == 37.7937 }
        assertEquals(address, viewModel.liveMetadata.value.address)
        assertEquals("San Francisco", viewModel.liveMetadata.value.city)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyTemplateStampsThePhotoAndExifGpsReadsBack() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val metadata = LiveMetadata(latitude = -33.8688, longitude = 151.2093, altitudeMeters = 58.25)
        val source = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 160)) }
        // Snapshot of the unstamped pixels to compare each stamped result against.
        val plain = IntArray(640 * 480).also { source.getPixels(it, 0, 640, 0, 0, 640, 480) }

        for (template in StampTemplate.entries) {
            // No map thumbnail: its tiles come from outside servers that tests do not reach.
            val stamped = PhotoStamper.stampPhoto(source, metadata, StampConfig(template = template, showMapThumbnail = false), 1714573815000L)
            assertEquals(640, stamped.width)
            assertEquals(480, stamped.height)
            val pixels = IntArray(640 * 480).also { stamped.getPixels(it, 0, 640, 0, 0, 640, 480) }
            // More than 1000 changed pixels out of 307 200 shows that the template drew something.
            assertTrue("$template drew nothing", pixels.indices.count { pixels[it] != plain[it] } > 1000)
            // The caller's bitmap is left unchanged
            assertEquals(Color.rgb(40, 90, 160), source.getPixel(320, 240))

            val file = File(app.filesDir, "stamp_${template.name}.jpg")
            FileOutputStream(file).use { stamped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // EXIF data is written into the JPEG file already saved, so this call must follow
            // compress.
            PhotoStamper.writeExifMetadata(file, metadata, 1714573815000L, "note")

            val exif = ExifInterface(file.absolutePath)
            val latLong = exif.latLong
            assertNotNull("$template has no GPS position", latLong)
            // EXIF stores degrees as rationals, so the value read back is compared within 1e-5.
            assertEquals(-33.8688, latLong!![0], 1e-5)
            assertEquals(151.2093, latLong[1], 1e-5)
            assertEquals(58.25, exif.getAltitude(0.0), 1e-3)
        }
    }
}
