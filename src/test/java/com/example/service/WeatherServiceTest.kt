/*
 * Tests WeatherService, and the weather LocationTracker adds to its metadata, against a local
 * WeatherServer that answers from a CSV of places. Before each test the server starts on a free
 * port and the "weather.api.url" property is pointed at it. After each test the server stops, and
 * the property is put back to the value read when the test instance was built, or cleared if it
 * was unset.
 */
package com.example.service

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.WeatherServer

@RunWith(RobolectricTestRunner::class)
class WeatherServiceTest {
    private lateinit var server: HttpServer
    private val savedUrl: String? = System.getProperty("weather.api.url")

    @Before
    fun startStandIn() {
        // The path is relative to the working directory of the test run.
        server = WeatherServer.start(0, Paths.get("stubs/servers/weather-places.csv"))
        System.setProperty("weather.api.url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopStandIn() {
        server.stop(0)
        // System.setProperty rejects a null value, so the property is cleared when nothing was set
        // before.
        if (savedUrl == null) System.clearProperty("weather.api.url") else System.setProperty("weather.api.url", savedUrl)
    }

    @Test
    fun fetchWeatherGivesNearestPlaceWithMappedCode() = runBlocking {
        // Near Berlin (code 3) and near Tokyo (code 61) in weather-places.csv
        assertEquals(WeatherResult(8.4f, "Overcast", 81, 14.2f), WeatherService().fetchWeather(51.9, 12.8))
        assertEquals(WeatherResult(21.3f, "Rainy", 67, 9.4f), WeatherService().fetchWeather(35.2, 138.9))
    }

    @Test
    fun unansweredRequestAndNoServerGiveNoWeather() = runBlocking {
        // Latitude out of range: the stand-in answers 400
        assertNull(WeatherService().fetchWeather(95.0, 13.4))
        server.stop(0)
        // With the server stopped the connection fails, and the test expects null rather than an
        // exception.
        assertNull(WeatherService().fetchWeather(52.5, 13.4))
    }

    @Test
    fun locationFixBringsWeatherIntoLiveMetadata() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The tracker's coroutines run in this scope, which the test cancels at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tracker = LocationTracker(app, scope)
        tracker.startTracking()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.4
            longitude = 13.1
            accuracy = 5f
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Delivers the location update queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val metadata = runBlocking {
            // Waits up to 10 s for the first metadata that carries weather, skipping earlier
            // emissions without it.
            withTimeout(10_000) { tracker.metadataFlow.first { it.weatherCondition == "Overcast" } }
        }
        // 52.4, 13.1 resolves to the same place as the first fetch test, so the same values
        // arrive.
        assertEquals(8.4f, metadata.temperatureC)
        assertEquals(81, metadata.humidityPercent)
        assertEquals(14.2f, metadata.windSpeedKmh)
        tracker.stopTracking()
        scope.cancel()
    }
}
