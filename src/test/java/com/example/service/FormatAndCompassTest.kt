/*
 * Checks CoordinateFormatter's text for coordinates, units, time and compass headings, and
 * CompassSensor's readings from Robolectric's shadow SensorManager. The sensor tests register
 * shadow sensors before building CompassSensor, start it, push events with
 * sendSensorEventToListeners and then read its azimuth, pitch, roll and pressure flows. One sensor
 * test covers the rotation-vector path, with display remapping and the barometer. The other covers
 * the accelerometer and magnetometer path taken when no rotation vector sensor is registered. The
 * default time zone is saved for each test instance and restored after each test.
 */
package com.example.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import com.example.model.AltitudeUnit
import com.example.model.CoordFormat
import com.example.model.DateFormatPattern
import com.example.model.TempUnit
import com.example.model.TimeFormatPattern
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class FormatAndCompassTest {

    /**
     * Read when the test instance is built, before any test changes the zone.
     */
    private val savedZone: TimeZone = TimeZone.getDefault()

    @After
    fun restoreZone() {
        TimeZone.setDefault(savedZone)
    }

    @Test
    fun decimalAndDmsCarryHemispheresAndRoundSeconds() {
        assertEquals("37.7749° N, 122.4194° W", CoordinateFormatter.formatCoordinates(37.7749, -122.4194, CoordFormat.DECIMAL))
        assertEquals("33.8688° S, 151.2093° E", CoordinateFormatter.formatCoordinates(-33.8688, 151.2093, CoordFormat.DECIMAL))
        // 29.64" and 9.84" round to whole seconds
        assertEquals("37° 46' 30\" N, 122° 25' 10\" W", CoordinateFormatter.formatCoordinates(37.7749, -122.4194, CoordFormat.DMS))
        // 59.9996" must carry into minutes and degrees, never print 60"
        assertEquals("11° 0' 0\" S, 0° 0' 0\" E", CoordinateFormatter.formatCoordinates(-10.9999999, 0.0, CoordFormat.DMS))
    }

    @Test
    fun utmMatchesAnIndependentTransverseMercator() {
        // Expected values from Karney's 6th-order Krueger series (a different formulation):
        // San Francisco 551130.77 E 4180998.88 N; Sydney 334368.63 E 6250948.35 N (+10,000 km
        // false northing); Bergen-area 60N 5E lies in the widened zone 32V: 276979.93 E 6658157.20 N.
        assertEquals("10S 551131mE 4180999mN", CoordinateFormatter.formatCoordinates(37.7749, -122.4194, CoordFormat.UTM))
        assertEquals("56H 334369mE 6250948mN", CoordinateFormatter.formatCoordinates(-33.8688, 151.2093, CoordFormat.UTM))
        // Zones are 6° strips: (−122.4194 + 180) / 6 = 9.6, which gives zone 10. By that rule 5° E
        // would fall in zone 31, but in band V zone 32 is widened over it.
        assertEquals("32V 276980mE 6658157mN", CoordinateFormatter.formatCoordinates(60.0, 5.0, CoordFormat.UTM))
    }

    @Test
    fun unitsAndTwelveHourTime() {
        assertEquals("21.5°C", CoordinateFormatter.formatTemperature(21.5f, TempUnit.CELSIUS))
        // 21.5 × 9 / 5 + 32 = 70.7. Likewise, 38.5 m × 3.28084 = 126.3 ft, and 4.2 m gives 13.8
        // ft.
        assertEquals("70.7°F", CoordinateFormatter.formatTemperature(21.5f, TempUnit.FAHRENHEIT))
        assertEquals("38.5 m", CoordinateFormatter.formatAltitude(38.5, AltitudeUnit.METERS))
        assertEquals("126.3 ft", CoordinateFormatter.formatAltitude(38.5, AltitudeUnit.FEET))
        // Bare value: the callers add "±" or "Acc:" themselves
        assertEquals("13.8 ft", CoordinateFormatter.formatAccuracy(4.2f, AltitudeUnit.FEET))

        // Formatting uses the default zone, so UTC is set to give the same output on every
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val t = 1714573815000L // 2024-05-01 14:30:15 UTC
        assertEquals("2024-05-01 14:30:15", CoordinateFormatter.formatDateTime(t, DateFormatPattern.YYYY_MM_DD, TimeFormatPattern.H24))
        // 14:30:15 in 12-hour form is 02:30:15 PM.
        assertEquals("May 01, 2024 02:30:15 PM", CoordinateFormatter.formatDateTime(t, DateFormatPattern.FULL_DATE, TimeFormatPattern.H12))
    }

    @Test
    fun cardinalSectorsAtTheirEdges() {
        val cases = mapOf(
            142f to "SE", 337.4f to "NW", 337.5f to "N", 22.4f to "N", 22.5f to "NE",
            359.99f to "N", 360f to "N", -45f to "NW", 810f to "E"
        )
        cases.forEach { (azimuth, label) -> assertEquals("azimuth $azimuth", label, CoordinateFormatter.getCardinalDirection(azimuth)) }
    }

    @Test
    fun rotationVectorGivesAzimuthPitchAndPressureRemappedForTheDisplay() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        manager.addSensor(rotation)
        manager.addSensor(barometer)

        val compass = CompassSensor(context)
        compass.startListening()
        // A second start must leave the listener count unchanged.
        val listenersAfterFirstStart = manager.listeners.size
        compass.startListening()
        assertEquals(listenersAfterFirstStart, manager.listeners.size)

        // Device lying flat, turned 135° clockwise: a unit quaternion about z by -135°
        val half = Math.toRadians(-135.0 / 2)
        // Quaternion order is x, y, z, w: the sine and cosine of half the angle about z.
        val flatSouthEast = floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, flatSouthEast).build())
        // A rotation of −135° about z turns the top edge 135° clockwise from north.
        assertEquals(135f, compass.azimuthFlow.value, 0.1f)

        // Device turned counter-clockwise into landscape (ROTATION_90): the screen's top is now
        // the device's right edge, 90° further clockwise
        compass.updateDisplayRotation(Surface.ROTATION_90)
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, flatSouthEast).build())
        // 135° + 90° = 225°.
        assertEquals(225f, compass.azimuthFlow.value, 0.1f)

        // Top edge raised by 30° about the device x axis
        compass.updateDisplayRotation(Surface.ROTATION_0)
        val tilt = Math.toRadians(30.0 / 2)
        manager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rotation, floatArrayOf(Math.sin(tilt).toFloat(), 0f, 0f, Math.cos(tilt).toFloat())).build()
        )
        // Raising the top edge is expected to read as a negative pitch, with no roll.
        assertEquals(-30f, compass.pitchFlow.value, 0.1f)
        assertEquals(0f, compass.rollFlow.value, 0.1f)

        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, floatArrayOf(1008.4f)).build())
        assertEquals(1008.4f, compass.pressureFlow.value, 0.001f)

        // Stopping removes every listener the compass added, for both sensors.
        compass.stopListening()
        assertTrue(manager.listeners.isEmpty())
    }

    @Test
    fun withoutRotationVectorAccelerometerAndMagnetometerAreUsed() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        manager.addSensor(accelerometer)
        manager.addSensor(magnetometer)

        val compass = CompassSensor(context)
        compass.startListening()
        // Flat, with the horizontal field pointing along -x: magnetic north is to the device's
        // left, so its top edge faces east.
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build())
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(-22f, 0f, -40f)).build())

        // 90° lies in the E sector, which runs from 67.5° up to 112.5°.
        assertEquals(90f, compass.azimuthFlow.value, 0.1f)
        assertEquals("E", CoordinateFormatter.getCardinalDirection(compass.azimuthFlow.value))
        // No barometer: pressure stays at 0, which the readers take as "hide the row"
        assertEquals(0f, compass.pressureFlow.value, 0f)
    }
}
