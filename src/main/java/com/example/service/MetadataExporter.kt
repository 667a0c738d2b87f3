/*
 * Turns one GeoPhoto, or a list of them, into export text: pretty-printed JSON, CSV rows, a
 * readable field report, GPX waypoints and KML placemarks. It also hands the photo file to other
 * apps. Every generator only builds and returns a String, and the share and gallery methods reuse
 * generateTextSummary as their message body or image description. Blank device fields are filled
 * from the running device's Build values or HardwareProvider, so they can describe the device
 * doing the export. sharePhoto attaches the JPEG through FileProvider, and exportJpegToGallery
 * copies it into the shared Pictures collection by one of two storage paths chosen by API level.
 */
package com.example.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.model.CoordFormat
import com.example.model.GeoPhoto
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Holds no state. Each method creates its own SimpleDateFormat, so no formatter is shared between
 * calls or threads.
 */
object MetadataExporter {

    /**
     * Builds one flat JSONObject with four nested objects: location, address, environment and
     * hardwareDeviceTelemetry. Every value is put directly from the photo except the derived date,
     * resolution, Fahrenheit value and device fallbacks.
     */
    fun generateJson(photo: GeoPhoto): String {
        val json = JSONObject().apply {
            put("id", photo.id)
            put("timestamp", photo.timestamp)
            // Uses Locale.US for stable digits but the device's default time zone, so this is
            // local wall-clock time, while GPX renders the same timestamp in UTC.
            put("dateTimeFormatted", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(photo.timestamp)))
            put("filePath", photo.filePath)
            put("fileSizeBytes", photo.fileSizeBytes)
            put("resolution", "${photo.width}x${photo.height}")
            put("templateUsed", photo.templateName)
            put("customNote", photo.customNote)

            val location = JSONObject().apply {
                put("latitude", photo.latitude)
                put("longitude", photo.longitude)
                put("altitudeMeters", photo.altitudeMeters)
                put("accuracyMeters", photo.accuracyMeters)
                // The three calls format the same latitude and longitude, so the DMS, UTM and
                // decimal strings always describe one point.
                put("dms", CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DMS))
                put("utm", CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.UTM))
                put("decimal", CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DECIMAL))
            }
            put("location", location)

            val address = JSONObject().apply {
                put("formattedAddress", photo.address)
                put("locality", photo.locality)
                put("city", photo.city)
                put("state", photo.state)
                put("country", photo.country)
                put("postalCode", photo.postalCode)
            }
            put("address", address)

            val environment = JSONObject().apply {
                put("temperatureCelsius", photo.temperatureC)
                // Derived from Celsius, for example 25 °C gives 25 * 9 / 5 + 32 = 77.0 °F.
                put("temperatureFahrenheit", (photo.temperatureC * 9f / 5f + 32f))
                put("weatherCondition", photo.weatherCondition)
                put("humidityPercent", photo.humidityPercent)
                put("windSpeedKmh", photo.windSpeedKmh)
                put("headingAzimuthDegrees", photo.azimuthDegrees)
                put("headingCardinal", photo.headingCardinal)
            }
            put("environment", environment)

            // Advanced Hardware & Device Telemetry Dump
            val telemetry = JSONObject().apply {
                // Model, manufacturer and OS fall back to the current device only when the stored
                // value is blank. Brand, board, hardware, API level, ABI and core count are always
                // read from the device running the export.
                put("deviceModel", photo.deviceModel.ifBlank { HardwareProvider.getDeviceModelFormatted() })
                put("deviceManufacturer", photo.deviceManufacturer.ifBlank { Build.MANUFACTURER })
                put("deviceBrand", Build.BRAND)
                put("deviceBoard", Build.BOARD)
                put("deviceHardware", Build.HARDWARE)
                put("osVersion", photo.osVersion.ifBlank { "Android ${Build.VERSION.RELEASE}" })
                put("apiLevel", Build.VERSION.SDK_INT)
                // The literal is used only when SUPPORTED_ABIS is empty.
                put("cpuAbi", Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a")
                put("cpuCores", Runtime.getRuntime().availableProcessors())
                put("batteryPercent", photo.batteryPercent)
                put("pitchDegrees", photo.pitchDegrees)
                put("rollDegrees", photo.rollDegrees)
                put("barometricPressureHpa", photo.barometricPressureHpa)
                put("cameraLens", photo.cameraLens)
                put("speedKmh", photo.speedKmh)
            }
            put("hardwareDeviceTelemetry", telemetry)
        }
        // Indents nested objects by four spaces per level.
        return json.toString(4)
    }

    /**
     * Produces a header line and then one newline-terminated row per photo, 30 columns each. An
     * empty list yields only the header.
     */
    fun generateCsv(photos: List<GeoPhoto>): String {
        val builder = StringBuilder()
        // Headers
        builder.append("ID,Timestamp,Date Time,Latitude,Longitude,DMS,UTM,Altitude (m),Accuracy (m),Heading (°),Heading Dir,Address,City,Country,Temperature (°C),Weather,Humidity (%),Wind (km/h),Device Model,Manufacturer,OS,Battery (%),Pitch (°),Roll (°),Pressure (hPa),Speed (km/h),Note,Width,Height,File Size (bytes)\n")

        // Created once per call and reused for every row. The date column uses the default time
        // zone, as in the JSON export.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        photos.forEach { photo ->
            val dateStr = sdf.format(Date(photo.timestamp))
            // Wrapped in quotes so any commas inside the formatted coordinates stay in one column; the
            // seconds mark of DMS is doubled like any embedded quote.
            val dmsStr = "\"${CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DMS).replace("\"", "\"\"")}\""
            // Quoted so that any comma in the UTM text stays inside a single field.
            val utmStr = "\"${CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.UTM)}\""
            // Free-text fields are quoted and their inner quotes doubled, so an address containing
            // a quoted name keeps commas and quotes inside one column.
            val escapedAddr = "\"${photo.address.replace("\"", "\"\"")}\""
            val escapedNote = "\"${photo.customNote.replace("\"", "\"\"")}\""
            val escapedCity = "\"${photo.city.replace("\"", "\"\"")}\""
            val escapedCountry = "\"${photo.country.replace("\"", "\"\"")}\""
            val escapedWeather = "\"${photo.weatherCondition.replace("\"", "\"\"")}\""
            
            // Uses the same blank-value fallbacks as the JSON telemetry, so both exports report
            // the same device strings for one photo.
            val deviceModelStr = "\"${photo.deviceModel.ifBlank { HardwareProvider.getDeviceModelFormatted() }}\""
            val manufacturerStr = "\"${photo.deviceManufacturer.ifBlank { Build.MANUFACTURER }}\""
            val osStr = "\"${photo.osVersion.ifBlank { "Android ${Build.VERSION.RELEASE}" }}\""

            // The append order must match the header column by column. Adding or moving a column
            // means editing both lines.
            builder.append("${photo.id},${photo.timestamp},$dateStr,")
                .append("${photo.latitude},${photo.longitude},$dmsStr,$utmStr,")
                .append("${photo.altitudeMeters},${photo.accuracyMeters},")
                .append("${photo.azimuthDegrees},${photo.headingCardinal},")
                .append("$escapedAddr,$escapedCity,$escapedCountry,")
                .append("${photo.temperatureC},$escapedWeather,")
                .append("${photo.humidityPercent},${photo.windSpeedKmh},")
                .append("$deviceModelStr,$manufacturerStr,$osStr,")
                .append("${photo.batteryPercent},${photo.pitchDegrees},${photo.rollDegrees},")
                .append("${photo.barometricPressureHpa},${photo.speedKmh},$escapedNote,")
                .append("${photo.width},${photo.height},${photo.fileSizeBytes}\n")
        }
        return builder.toString()
    }

    /**
     * Builds the multi-line report that sharePhoto sends as text and exportJpegToGallery stores as
     * the image description. Its date uses Locale.getDefault(), so digits can follow the device
     * language, unlike the other exports.
     */
    fun generateTextSummary(photo: GeoPhoto): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateStr = sdf.format(Date(photo.timestamp))
        val coordDms = CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DMS)
        val coordUtm = CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.UTM)

        val builder = java.lang.StringBuilder()
        builder.append("📍 GPS MAP CAMERA FIELD REPORT\n")
        builder.append("══════════════════════════════════\n")
        builder.append("📅 Date & Time : $dateStr\n")
        builder.append("📌 Address     : ${photo.address}\n")
        // The line is shown when either part is present. With a blank city and a country of
        // France, it prints ", France".
        if (!photo.city.isNullOrBlank() || !photo.country.isNullOrBlank()) {
            builder.append("🌍 Region      : ${photo.city}, ${photo.country}\n")
        }
        // Fixed to five decimals with Locale.US, so the separator is always a dot. For example,
        // 48.858370 becomes 48.85837.
        builder.append("🌐 Coordinates : ${String.format(Locale.US, "%.5f, %.5f", photo.latitude, photo.longitude)}\n")
        builder.append("🧭 DMS Format  : $coordDms\n")
        builder.append("🗺️ UTM Grid    : $coordUtm\n")
        // Prints one decimal for both values. For example, altitude 35.27 and accuracy 4.0 print
        // as "35.3 m (±4.0m)".
        builder.append("⛰️ Elevation   : ${String.format(Locale.US, "%.1f m (±%.1fm)", photo.altitudeMeters, photo.accuracyMeters)}\n")
        // toInt() truncates rather than rounds, so 359.9 prints as 359°.
        builder.append("🧭 Heading     : ${photo.azimuthDegrees.toInt()}° ${photo.headingCardinal}\n")
        builder.append("⛅ Weather     : ${photo.temperatureC}°C, ${photo.weatherCondition}\n")
        builder.append("💧 Humidity    : ${photo.humidityPercent}% | Wind: ${photo.windSpeedKmh} km/h\n")
        
        builder.append("──────────────────────────────────\n")
        builder.append("📱 HARDWARE & SENSOR TELEMETRY\n")
        builder.append("──────────────────────────────────\n")
        builder.append("📱 Device Model: ${photo.deviceModel.ifBlank { HardwareProvider.getDeviceModelFormatted() }}\n")
        builder.append("⚙️ Platform/OS : ${photo.osVersion.ifBlank { "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" }}\n")
        // Any negative battery value is treated as unknown and printed as N/A. Zero still prints
        // as 0%.
        builder.append("🔋 Battery     : ${if (photo.batteryPercent >= 0) "${photo.batteryPercent}%" else "N/A"}\n")
        builder.append("📐 Tilt Angles : Pitch ${String.format(Locale.US, "%.1f°", photo.pitchDegrees)}, Roll ${String.format(Locale.US, "%.1f°", photo.rollDegrees)}\n")
        // Pressure and speed lines appear only for values above zero. Zero or negative readings
        // leave the line out.
        if (photo.barometricPressureHpa > 0f) {
            builder.append("💨 Barometer   : ${String.format(Locale.US, "%.1f hPa", photo.barometricPressureHpa)}\n")
        }
        if (photo.speedKmh > 0f) {
            builder.append("🏎️ GPS Speed   : ${String.format(Locale.US, "%.1f km/h", photo.speedKmh)}\n")
        }
        // The lens and note lines are skipped when blank, so the report length varies per photo.
        if (photo.cameraLens.isNotBlank()) {
            builder.append("📷 Camera Lens : ${photo.cameraLens}\n")
        }
        
        if (photo.customNote.isNotBlank()) {
            builder.append("🏷️ Note/Tag    : ${photo.customNote}\n")
        }
        builder.append("📷 Image Res   : ${photo.width}x${photo.height}\n")
        builder.append("══════════════════════════════════\n")
        builder.append("Stamping format: ${photo.templateName}\n")
        return builder.toString()
    }

    /**
     * Writes a GPX 1.1 document with one wpt per photo. Latitude, longitude and elevation are
     * written with Kotlin's default number-to-string conversion.
     */
    fun generateGpx(photos: List<GeoPhoto>): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        builder.append("<gpx version=\"1.1\" creator=\"GPS Map Camera\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        builder.append("  <metadata>\n")
        builder.append("    <name>GPS Camera Field Waypoints</name>\n")
        // The literal 'Z' in the pattern claims UTC, which is why the formatter's time zone is set
        // on the next lines.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // Times carry a 'Z' suffix, so they must be rendered in UTC
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // The metadata time is the moment of export, while each waypoint time is its photo's
        // timestamp.
        builder.append("    <time>${sdf.format(Date())}</time>\n")
        builder.append("  </metadata>\n")
        photos.forEach { photo ->
            builder.append("  <wpt lat=\"${photo.latitude}\" lon=\"${photo.longitude}\">\n")
            builder.append("    <ele>${photo.altitudeMeters}</ele>\n")
            builder.append("    <time>${sdf.format(Date(photo.timestamp))}</time>\n")
            // The & must be replaced first. Otherwise the & produced by &lt; or &gt; would be
            // escaped again into &amp;lt;. A blank address falls back to the photo id.
            builder.append("    <name>${if(photo.address.isNotBlank()) photo.address.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") else "Photo #${photo.id}"}</name>\n")
            // The separator and weather text are always present, so an empty note still yields
            // text such as " | Sunny 21.5C".
            val noteDesc = "${photo.customNote} | ${photo.weatherCondition} ${photo.temperatureC}C"
            // Escaped in the same order as the name, with the ampersand first.
            builder.append("    <desc>${noteDesc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</desc>\n")
            builder.append("  </wpt>\n")
        }
        builder.append("</gpx>\n")
        return builder.toString()
    }

    /**
     * Writes a KML document with one Placemark per photo. Only the name is entity-escaped, because
     * the description is wrapped in CDATA and its HTML tags are meant to pass through as markup.
     */
    fun generateKml(photos: List<GeoPhoto>): String {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        builder.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
        builder.append("  <Document>\n")
        builder.append("    <name>GPS Map Camera Geotagged Survey</name>\n")
        photos.forEach { photo ->
            val placeName = if(photo.address.isNotBlank()) photo.address else "${photo.city}, ${photo.country}"
            builder.append("    <Placemark>\n")
            builder.append("      <name>${placeName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</name>\n")
            builder.append("      <description><![CDATA[\n")
            builder.append("        <p><b>Coordinates:</b> ${photo.latitude}, ${photo.longitude}</p>\n")
            builder.append("        <p><b>Elevation:</b> ${photo.altitudeMeters} m</p>\n")
            builder.append("        <p><b>Heading:</b> ${photo.azimuthDegrees.toInt()}° (${photo.headingCardinal})</p>\n")
            builder.append("        <p><b>Weather:</b> ${photo.temperatureC}°C, ${photo.weatherCondition}</p>\n")
            builder.append("        <p><b>Note:</b> ${photo.customNote}</p>\n")
            builder.append("      ]]></description>\n")
            builder.append("      <Point>\n")
            // KML order is longitude, latitude, altitude, the reverse of the lat and lon
            // attributes written by the GPX export.
            builder.append("        <coordinates>${photo.longitude},${photo.latitude},${photo.altitudeMeters}</coordinates>\n")
            builder.append("      </Point>\n")
            builder.append("    </Placemark>\n")
        }
        builder.append("  </Document>\n")
        builder.append("</kml>\n")
        return builder.toString()
    }

    /**
     * Returns silently when the file is gone. Otherwise it always launches a chooser, with the
     * JPEG attached only if a content Uri can be made.
     */
    fun sharePhoto(context: Context, photo: GeoPhoto) {
        val file = File(photo.filePath)
        if (!file.exists()) return

        var uri: Uri? = null
        try {
            // getUriForFile throws when no provider with this authority covers the file's path.
            // That case leaves uri null.
            uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                file
            )
        } catch (e: Exception) {
            // Fall back to text if FileProvider paths are misconfigured
        }

        // With a Uri, the intent is typed as a JPEG stream. Without one, it becomes a plain-text
        // share of the summary alone.
        val shareIntent = Intent(Intent.ACTION_SEND)
        if (uri != null) {
            shareIntent.type = "image/jpeg"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content Uri without holding storage permission
            // itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            shareIntent.type = "text/plain"
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, generateTextSummary(photo))
        // The subject pairs the city with the decimal coordinates from CoordinateFormatter.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "GPS Photo - ${photo.city} (${CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DECIMAL)})")
        
        val chooser = Intent.createChooser(shareIntent, "Share GPS Photo & Metadata")
        context.startActivity(chooser)
    }

    /**
     * Copies the photo into Pictures/GPSMapCamera and shows a toast. It then offers a viewer and
     * returns the new Uri, or null when the source is missing or the export fails before a Uri is
     * set.
     */
    fun exportJpegToGallery(context: Context, photo: GeoPhoto): Uri? {
        val file = File(photo.filePath)
        if (!file.exists()) {
            Toast.makeText(context, "Source photo not found", Toast.LENGTH_SHORT).show()
            return null
        }

        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val dateStr = sdf.format(Date(photo.timestamp))
        // The name has seconds resolution, so two photos taken in the same second produce the same
        // display name.
        val displayName = "GPS_$dateStr.jpg"

        var exportUri: Uri? = null
        try {
            // From Android 10 the copy goes through MediaStore with a relative path. Older
            // versions write the file directly into the public Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GPSMapCamera")
                    put(MediaStore.Images.ImageColumns.DESCRIPTION, generateTextSummary(photo))
                    // A pending row stays hidden from other apps until IS_PENDING is set back to 0
                    // after the bytes are written.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val insertedUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("MediaStore refused the new image")
                try {
                    (context.contentResolver.openOutputStream(insertedUri) ?: throw IOException("No output stream for $insertedUri")).use { outputStream ->
                        file.inputStream().use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    // The values are cleared so the update changes only IS_PENDING and does not
                    // rewrite the name, type, path or description.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    context.contentResolver.update(insertedUri, values, null, null)
                    exportUri = insertedUri
                } catch (e: Exception) {
                    // A failed copy leaves no hidden, half-written row behind.
                    context.contentResolver.delete(insertedUri, null, null)
                    // Rethrown so the outer handler shows the failure toast. exportUri is still
                    // null at this point.
                    throw e
                }
            } else {
                // Pre-Android 10 path: a plain file copy, followed by a media scan so the gallery
                // picks up the new file.
                val picturesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPSMapCamera")
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs()
                }
                val targetFile = File(picturesDir, displayName)
                file.inputStream().use { inputStream ->
                    targetFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                // Trigger MediaScanner to index it so it shows in gallery
                MediaScannerConnection.scanFile(context, arrayOf(targetFile.absolutePath), arrayOf("image/jpeg"), null)
                try {
                    exportUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", targetFile)
                } catch (ex: Exception) {
                    exportUri = Uri.fromFile(targetFile)
                }
            }

            // Reached after either storage path has copied the file, before any viewer is offered.
            Toast.makeText(context, "Exported Stamped JPEG to Gallery (Pictures/GPSMapCamera)", Toast.LENGTH_LONG).show()

            // Launch view intent
            if (exportUri != null) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(exportUri, "image/jpeg")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    // Launch failures are swallowed, so a missing viewer app does not turn a
                    // finished export into a failure.
                    context.startActivity(Intent.createChooser(intent, "Open Exported JPEG"))
                } catch (e: Exception) {
                    // Ignore
                }
            }
            return exportUri
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Failed to export JPEG: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            // Returns whatever exportUri held when the exception was thrown. That is null for a
            // failed copy, but it can be set if a later step threw.
            return exportUri
        }
    }
}
