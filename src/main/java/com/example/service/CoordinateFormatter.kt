package com.example.service

import com.example.model.AltitudeUnit
import com.example.model.CoordFormat
import com.example.model.DateFormatPattern
import com.example.model.TempUnit
import com.example.model.TimeFormatPattern
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Text forms of coordinates, time and units shared by the overlay, the stamper and the exporters.
 * Locale.US keeps a dot as the decimal separator and ASCII digits on every device.
 */
object CoordinateFormatter {

    private const val FEET_PER_METER = 3.28084

    // WGS84 ellipsoid and the UTM scale on the central meridian
    private const val WGS84_A = 6378137.0
    private const val WGS84_F = 1 / 298.257223563
    private const val UTM_K0 = 0.9996

    // One letter per 8° band from 80°S; X is stretched to 84°N, I and O are skipped.
    private const val UTM_BANDS = "CDEFGHJKLMNPQRSTUVWX"

    private val CARDINALS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    fun formatCoordinates(lat: Double, lon: Double, format: CoordFormat): String {
        return when (format) {
            CoordFormat.DECIMAL -> String.format(
                Locale.US, "%.4f° %s, %.4f° %s",
                abs(lat), if (lat >= 0) "N" else "S",
                abs(lon), if (lon >= 0) "E" else "W"
            )
            CoordFormat.DMS -> "${toDms(lat)} ${if (lat >= 0) "N" else "S"}, ${toDms(lon)} ${if (lon >= 0) "E" else "W"}"
            CoordFormat.UTM -> toUtm(lat, lon)
        }
    }

    private fun toDms(value: Double): String {
        // Rounded to whole seconds first, so 59.6" carries into the minutes instead of showing 60".
        val totalSeconds = (abs(value) * 3600.0).roundToLong()
        val degrees = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return "$degrees° $minutes' $seconds\""
    }

    private fun toUtm(lat: Double, lon: Double): String {
        var zone = (floor((lon + 180.0) / 6.0).toInt() % 60 + 60) % 60 + 1
        // The grid's exceptions: zone 32V is widened over south-west Norway, and around Svalbard
        // only the odd zones 31X to 37X exist.
        if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0) zone = 32
        if (lat >= 72.0 && lat <= 84.0) {
            when {
                lon >= 0.0 && lon < 9.0 -> zone = 31
                lon >= 9.0 && lon < 21.0 -> zone = 33
                lon >= 21.0 && lon < 33.0 -> zone = 35
                lon >= 33.0 && lon < 42.0 -> zone = 37
            }
        }
        // UTM stops at 80°S and 84°N; beyond that the nearest band letter is shown.
        val band = UTM_BANDS[floor((lat + 80.0) / 8.0).toInt().coerceIn(0, UTM_BANDS.length - 1)]

        val e2 = WGS84_F * (2 - WGS84_F)
        val e4 = e2 * e2
        val e6 = e4 * e2
        val ep2 = e2 / (1 - e2)
        val phi = Math.toRadians(lat)
        val lambda0 = Math.toRadians((zone - 1) * 6.0 - 180.0 + 3.0)
        val lambda = Math.toRadians(lon)

        val sinPhi = sin(phi)
        val cosPhi = cos(phi)
        val n = WGS84_A / sqrt(1 - e2 * sinPhi * sinPhi)
        val t = tan(phi) * tan(phi)
        val c = ep2 * cosPhi * cosPhi
        // The longitude difference is wrapped so zone 1 and zone 60 meet cleanly at ±180°.
        var dLambda = lambda - lambda0
        if (dLambda > Math.PI) dLambda -= 2 * Math.PI
        if (dLambda < -Math.PI) dLambda += 2 * Math.PI
        val a = cosPhi * dLambda
        // Meridian arc length from the equator to phi
        val m = WGS84_A * (
            (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi -
                (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * phi) +
                (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * phi) -
                (35 * e6 / 3072) * sin(6 * phi)
            )

        val easting = UTM_K0 * n * (
            a + (1 - t + c) * a * a * a / 6 +
                (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a * a * a * a * a / 120
            ) + 500000.0
        var northing = UTM_K0 * (
            m + n * tan(phi) * (
                a * a / 2 +
                    (5 - t + 9 * c + 4 * c * c) * a * a * a * a / 24 +
                    (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a * a * a * a * a * a / 720
                )
            )
        // Southern hemisphere northings are offset so they stay positive.
        if (lat < 0) northing += 10000000.0

        return "$zone$band ${easting.roundToLong()}mE ${northing.roundToLong()}mN"
    }

    fun formatDateTime(timestamp: Long, dateFormat: DateFormatPattern, timeFormat: TimeFormatPattern): String {
        val timePattern = when (timeFormat) {
            TimeFormatPattern.H24 -> "HH:mm:ss"
            TimeFormatPattern.H12 -> "hh:mm:ss a"
        }
        return SimpleDateFormat("${dateFormat.pattern} $timePattern", Locale.US).format(Date(timestamp))
    }

    fun formatTemperature(celsius: Float, unit: TempUnit): String {
        val value = when (unit) {
            TempUnit.CELSIUS -> celsius
            TempUnit.FAHRENHEIT -> celsius * 9f / 5f + 32f
        }
        return String.format(Locale.US, "%.1f%s", value, unit.symbol)
    }

    fun formatAltitude(meters: Double, unit: AltitudeUnit): String {
        return String.format(Locale.US, "%.1f %s", toUnit(meters, unit), unit.symbol)
    }

    /**
     * The bare distance: callers put their own "±" or "Acc:" in front.
     */
    fun formatAccuracy(meters: Float, unit: AltitudeUnit): String {
        return String.format(Locale.US, "%.1f %s", toUnit(meters.toDouble(), unit), unit.symbol)
    }

    private fun toUnit(meters: Double, unit: AltitudeUnit): Double = when (unit) {
        AltitudeUnit.METERS -> meters
        AltitudeUnit.FEET -> meters * FEET_PER_METER
    }

    /**
     * Eight 45° sectors centred on the points, so N covers 337.5° up to but not including 22.5°.
     */
    fun getCardinalDirection(azimuthDegrees: Float): String {
        val normalized = ((azimuthDegrees % 360f) + 360f) % 360f
        return CARDINALS[((normalized + 22.5f) / 45f).toInt() % 8]
    }
}
