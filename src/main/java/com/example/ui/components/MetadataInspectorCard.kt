/*
 * Renders a read-only inspector for one GeoPhoto as six stacked cards: coordinates, place and map,
 * elevation and heading, weather, image specs, and device hardware. MetadataInspectorCard builds
 * display strings from the photo's fields, converting units and mostly formatting with Locale.US.
 * It hands each label/value pair to MetadataItemRow inside a MetadataSection card. Rows given an
 * onCopy lambda get a copy button that calls copyToClipboard with the context captured once at the
 * top. Optional rows are skipped when blank or at a sentinel value, while several device rows fall
 * back to the running device's Build constants.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.CoordFormat
import com.example.model.GeoPhoto
import com.example.service.CoordinateFormatter
import com.example.service.HardwareProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state: every string is recomputed from photo on each recomposition, so nothing here
 * keeps values between frames.
 */
@Composable
fun MetadataInspectorCard(
    photo: GeoPhoto,
    modifier: Modifier = Modifier
) {
    // Read once in composition so each onCopy lambda below can reach the clipboard and show a
    // Toast, since LocalContext cannot be read inside a plain click handler.
    val context = LocalContext.current

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 1. GEOGRAPHIC COORDINATES SECTION (DMS, DD, UTM)
        MetadataSection(
            title = "Geographic Coordinates",
            icon = Icons.Default.LocationOn,
            accentColor = Color(0xFF38BDF8) // Sky Blue
        ) {
            // DMS and UTM strings come from CoordinateFormatter. Only the decimal form is built
            // here, with six decimals (about 0.1 m of latitude) and Locale.US, so the separator is
            // always a dot whatever the device language.
            val dms = CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DMS)
            val dd = String.format(Locale.US, "%.6f, %.6f", photo.latitude, photo.longitude)
            val utm = CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.UTM)

            // Each coordinate row copies exactly the string it displays. Its label is one of the
            // three that MetadataItemRow switches to a monospace font.
            MetadataItemRow("DMS", dms, onCopy = { copyToClipboard(context, "DMS Coordinates", dms) })
            MetadataItemRow("Decimal", dd, onCopy = { copyToClipboard(context, "Decimal Coordinates", dd) })
            MetadataItemRow("UTM Grid", utm, onCopy = { copyToClipboard(context, "UTM Coordinates", utm) })
        }

        // 2. ADDRESS & MAP SNAPSHOT SECTION
        MetadataSection(
            title = "Physical Location & Map",
            icon = Icons.Default.Explore,
            accentColor = Color(0xFF34D399) // Emerald Green
        ) {
            // Show our Interactive Mini Map
            InteractiveMiniMapView(
                latitude = photo.latitude,
                longitude = photo.longitude,
                heading = photo.azimuthDegrees,
                directionLabel = photo.headingCardinal,
                address = photo.address,
                heightDp = 180.dp,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // Address parts are shown only when non-blank, so a photo with empty address fields
            // shows just the map in this card. Only the full Address row is copyable.
            if (photo.address.isNotBlank()) {
                MetadataItemRow(
                    label = "Address",
                    value = photo.address,
                    onCopy = { copyToClipboard(context, "Address", photo.address) }
                )
            }
            if (photo.city.isNotBlank()) {
                MetadataItemRow("City / Area", photo.city)
            }
            if (photo.state.isNotBlank()) {
                MetadataItemRow("State / Province", photo.state)
            }
            if (photo.country.isNotBlank()) {
                MetadataItemRow("Country", photo.country)
            }
            if (photo.postalCode.isNotBlank()) {
                MetadataItemRow("Postal Code", photo.postalCode)
            }
        }

        // 3. ALTITUDE, ACCURACY & HEADING SECTION
        MetadataSection(
            title = "Elevation & Heading",
            icon = Icons.Default.Terrain,
            accentColor = Color(0xFFFBBF24) // Amber
        ) {
            // Converts with 3.28084 feet per metre. For example, 100 m gives 328.084, printed as
            // "100.0 meters (328.1 feet)".
            val altFeet = photo.altitudeMeters * 3.28084
            val altitudeStr = String.format(Locale.US, "%.1f meters (%.1f feet)", photo.altitudeMeters, altFeet)
            // Accuracy uses the same factor as a Float, so 5 m of accuracy prints as "±5.0 meters
            // (±16.4 feet)".
            val accuracyStr = String.format(Locale.US, "±%.1f meters (±%.1f feet)", photo.accuracyMeters, photo.accuracyMeters * 3.28084f)
            // toInt truncates toward zero, so a heading of 271.9 shows as 271°, beside the
            // cardinal label stored on the photo.
            val headingStr = "${photo.azimuthDegrees.toInt()}° (${photo.headingCardinal})"

            MetadataItemRow("Altitude", altitudeStr)
            MetadataItemRow("GPS Accuracy", accuracyStr)
            MetadataItemRow("Direction", headingStr)
        }

        // 4. WEATHER & ENVIRONMENTAL SECTION
        MetadataSection(
            title = "Weather & Environment",
            icon = Icons.Default.WbSunny,
            accentColor = Color(0xFFF97316) // Orange
        ) {
            // Celsius to Fahrenheit as C × 9/5 + 32 in Float arithmetic, so 20 °C gives 68.0 °F.
            val tempF = photo.temperatureC * 9f / 5f + 32f
            val tempStr = String.format(Locale.US, "%.1f°C (%.1f°F)", photo.temperatureC, tempF)
            // Uses 0.621371 miles per kilometre, so 10 km/h prints as "10.0 km/h (6.2 mph)".
            val windMph = photo.windSpeedKmh * 0.621371f
            val windStr = String.format(Locale.US, "%.1f km/h (%.1f mph)", photo.windSpeedKmh, windMph)

            MetadataItemRow("Temperature", tempStr)
            MetadataItemRow("Condition", photo.weatherCondition)
            // Humidity is printed as stored, with no rounding or range check.
            MetadataItemRow("Humidity", "${photo.humidityPercent}%")
            MetadataItemRow("Wind Speed", windStr)
        }

        // 5. PHOTO METADATA & IMAGE SPECS SECTION
        MetadataSection(
            title = "Image Specifications",
            icon = Icons.Default.Info,
            accentColor = Color(0xFFA78BFA) // Soft Violet Neon
        ) {
            // Unlike the other values, the capture time uses the device's default locale. Date
            // treats the timestamp as epoch milliseconds, and SimpleDateFormat renders it in the
            // device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedTime = sdf.format(Date(photo.timestamp))
            // Bytes are divided by 1,048,576, so 3,145,728 bytes prints as "3.00 MB".
            val fileSizeMb = String.format(Locale.US, "%.2f MB", photo.fileSizeBytes / (1024f * 1024f))

            MetadataItemRow("Captured Date", formattedTime)
            MetadataItemRow("Dimensions", "${photo.width} × ${photo.height} px")
            MetadataItemRow("File Size", fileSizeMb)
            MetadataItemRow("Stamp Template", photo.templateName)
            // Like the address, the custom note row is left out when blank and is copyable when
            // present.
            if (photo.customNote.isNotBlank()) {
                MetadataItemRow("Custom Note", photo.customNote, onCopy = { copyToClipboard(context, "Custom Note", photo.customNote) })
            }
        }

        // 6. DEVICE & HARDWARE SPECIFICATIONS SECTION (Recorded at Capture or Real-Time Match)
        MetadataSection(
            title = "Device & Hardware Specifications",
            icon = Icons.Default.PhoneAndroid,
            accentColor = Color(0xFF38BDF8) // Sky Blue
        ) {
            // Each ifBlank fallback reads the device running the app rather than anything on the
            // photo. A photo with empty device fields therefore shows the viewer's own hardware.
            val modelStr = photo.deviceModel.ifBlank { HardwareProvider.getDeviceModelFormatted() }
            val manufacturerStr = photo.deviceManufacturer.ifBlank {
                // Only the first character of the manufacturer string is capitalized, so "samsung"
                // becomes "Samsung".
                Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            }
            val osStr = photo.osVersion.ifBlank {
                val releaseVersion = Build.VERSION.RELEASE
                val apiLevel = Build.VERSION.SDK_INT
                "Android $releaseVersion (API $apiLevel)"
            }
            // The first entry of SUPPORTED_ABIS is the device's preferred ABI, and the literal is
            // used only if the array is empty. The core count comes from the runtime at display
            // time, never from the photo.
            val cpuArch = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
            val cpuCoresStr = "$cpuArch (${Runtime.getRuntime().availableProcessors()} Cores)"
            // Build.SOC_MODEL exists only from API 31 (VERSION_CODES.S), so older devices show
            // Build.HARDWARE instead.
            val socModelStr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Build.SOC_MODEL
            } else {
                Build.HARDWARE
            }
            // The brand, board, SoC and CPU rows read no photo field at all; they always describe
            // the live device.
            val brandBoardStr = "${Build.BRAND} / ${Build.BOARD}"

            // Among the hardware rows, only the model row is copyable.
            MetadataItemRow("Device Model", modelStr, onCopy = { copyToClipboard(context, "Device Model", modelStr) })
            MetadataItemRow("Manufacturer", manufacturerStr)
            MetadataItemRow("SoC / Hardware", socModelStr)
            MetadataItemRow("Brand / Board", brandBoardStr)
            MetadataItemRow("OS Platform", osStr)
            MetadataItemRow("CPU Architecture", cpuCoresStr)
            // A negative battery value hides the row, while zero still shows as "0%".
            if (photo.batteryPercent >= 0) {
                MetadataItemRow("Battery Level", "${photo.batteryPercent}%")
            }
            // Tilt appears if either angle is nonzero. A perfectly level reading of 0 and 0 is
            // hidden, the same as having no reading.
            if (photo.pitchDegrees != 0f || photo.rollDegrees != 0f) {
                val tiltStr = String.format(Locale.US, "Pitch: %.1f°, Roll: %.1f°", photo.pitchDegrees, photo.rollDegrees)
                MetadataItemRow("Inclinometer Tilt", tiltStr)
            }
            // The pressure and speed rows are shown only for strictly positive values, so a value
            // of 0 hides them.
            if (photo.barometricPressureHpa > 0f) {
                val barometerStr = String.format(Locale.US, "%.1f hPa", photo.barometricPressureHpa)
                MetadataItemRow("Barometer", barometerStr)
            }
            // A blank lens string shows this fixed text rather than an empty value.
            val cameraLensStr = photo.cameraLens.ifBlank { "Rear Wide (24mm eq, f/1.8)" }
            MetadataItemRow("Camera Hardware", cameraLensStr)
            if (photo.speedKmh > 0f) {
                val speedStr = String.format(Locale.US, "%.1f km/h", photo.speedKmh)
                MetadataItemRow("GPS Speed", speedStr)
            }
        }
    }
}

/**
 * The title is used both as the clip's label and in the Toast text, so "DMS Coordinates" yields
 * "DMS Coordinates copied to clipboard".
 */
private fun copyToClipboard(context: Context, title: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(title, text)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "$title copied to clipboard", Toast.LENGTH_SHORT).show()
}

/**
 * Wraps a slot of rows in a rounded Card whose header is an accent-tinted icon and a bold title.
 * The content runs inside the card's Column after the header, so rows stack vertically beneath it.
 */
@Composable
private fun MetadataSection(
    title: String,
    icon: ImageVector,
    accentColor: Color,
    content: @Composable () -> Unit
) {
    // The container is surfaceVariant at 45% opacity, so the card takes on a tint from whatever
    // background the caller places behind it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        ),
        shape = RoundedCornerShape(14.dp)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon tile's background uses the section's accent at 20% alpha, while the
                // icon itself is tinted at full strength.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(accentColor.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no content description, so accessibility services read only the
                    // section title beside it.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = accentColor,
                        modifier = Modifier.size(18.dp)
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            content()
        }
    }
}

/**
 * Lays out one label/value pair: the label takes 35% of the width and the right-aligned value
 * group takes 65%.
 */
@Composable
private fun MetadataItemRow(
    label: String,
    value: String,
    onCopy: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(0.35f)
        )

        Row(
            modifier = Modifier.weight(0.65f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // The font depends on the label text. Only "DMS", "Decimal" and "UTM Grid" get
            // monospace, so renaming those labels at the call site changes their font.
            Text(
                text = value,
                fontSize = 12.5.sp,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                fontFamily = if (label == "DMS" || label == "Decimal" || label == "UTM Grid") FontFamily.Monospace else FontFamily.Default
            )

            // Without onCopy the row has neither button nor spacer, so the value sits flush right.
            if (onCopy != null) {
                Spacer(modifier = Modifier.width(4.dp))
                // The 24 dp button wraps a 14 dp icon, so the touch area is larger than the
                // visible glyph.
                IconButton(
                    onClick = onCopy,
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "Copy",
                        tint = Color.Gray,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}
