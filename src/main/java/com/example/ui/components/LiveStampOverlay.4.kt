package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.service.CoordinateFormatter
import java.util.Locale

// Field survey stamp: a header line with the timestamp, then two columns of metadata readings.
@Composable
private fun SurveyorFieldStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    color: Color,
    timestampMillis: Long,
    compact: Boolean
) {
    // The background alpha byte 0xE6 is 230/255, about 90% opaque. The border uses the accent
    // color at 70% alpha, so it stays visible over any photo.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xE60A0F1A)) // Dark translucent background
            .border(1.dp, color.copy(alpha = 0.7f))
            .padding(if (compact) 6.dp else 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header area row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "SURVEY LOG [FIELD]",
                color = color,
                fontSize = if (compact) 10.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // SpaceBetween pushes the timestamp to the right edge. It has no line cap, so a long
            // date and time format can wrap.
            Text(
                text = CoordinateFormatter.formatDateTime(timestampMillis, config.dateFormat, config.timeFormat),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = if (compact) 9.5.sp else 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 2.dp else 3.dp))

        // Data readings block
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left readings column (Coordinates, Elevation & Heading)
            Column(
                modifier = Modifier.weight(1.2f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // All left-column labels are seven characters ("COORD: ", "ELEV : ", "HEAD : "),
                // so the values start in the same monospace column.
                val coordLabel = "COORD: "
                val coordValue = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)
                // Only this line is capped and ellipsized. The left column gets 1.2/2.1 of the
                // row, about 57%, so long coordinates are cut there.
                Text(
                    text = coordLabel + coordValue,
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                val elevLabel = "ELEV : "
                val elevValue = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
                // Accuracy is formatted with the altitude unit, so it always shows in the same
                // unit as the elevation.
                val accValue = CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)
                Text(
                    text = "$elevLabel$elevValue $accValue",
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace
                )

                // Azimuth heading display
                val headingLabel = "HEAD : "
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                // For example, 87.26 gives "87.3°" followed by the cardinal.
                val headingValue = String.format(Locale.US, "%.1f° %s", metadata.azimuthDegrees, metadata.headingCardinal)
                Text(
                    text = headingLabel + headingValue,
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Right readings column (Location & Weather)
            Column(
                modifier = Modifier.weight(0.9f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Right-column labels are all five characters, so these values also line up.
                val locLabel = "LOC: "
                // An empty or whitespace-only city falls back to "Field".
                val locValue = if (metadata.city.isNotBlank()) metadata.city else "Field"
                Text(
                    text = locLabel + locValue,
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                val weatherLabel = "ENV: "
                val weatherValue = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)
                Text(
                    text = "$weatherLabel$weatherValue ${metadata.weatherCondition}",
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace
                )

                // Site Note tag display
                if (config.showCustomNote && config.customNote.isNotBlank()) {
                    // The tag row appears only when the note is enabled and non-blank. It uses the
                    // accent color to set it apart from the readings.
                    val tagLabel = "TAG: "
                    Text(
                        text = tagLabel + config.customNote,
                        color = color,
                        fontSize = if (compact) 9.sp else 10.sp,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
