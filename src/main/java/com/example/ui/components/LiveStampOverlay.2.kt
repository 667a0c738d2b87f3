package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.service.CoordinateFormatter

/**
 * Draws the classic map stamp in one of two fixed layouts. isCompact picks a single short row of
 * two text columns; otherwise a taller thumbnail sits beside one column. Every line depends on its
 * own config flag, so any mix of lines may be absent. The time comes from timeMillis, not from
 * metadata.
 */
@Composable
private fun ClassicMapStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    textColor: Color,
    modifier: Modifier,
    timeMillis: Long,
    isCompact: Boolean
) {
    // Both branches apply the caller's modifier only to the outer Row; the inner rows and columns
    // build fresh Modifiers so caller padding is not applied twice.
    if (isCompact) {
        // Mobile Compact stamp: Single horizontal row to save vertical space
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (config.showMapThumbnail) {
                // The compact thumbnail is wider than tall (82 by 58) to fit the short row.
                MiniMapThumbnail(
                    heading = metadata.azimuthDegrees,
                    width = 82.dp,
                    height = 58.dp,
                    lat = metadata.latitude,
                    lng = metadata.longitude,
                    mapType = config.mapType
                )
                // The gap exists only with the thumbnail, so hidden-map text starts right at the
                // row padding.
                Spacer(modifier = Modifier.width(8.dp))
            }

            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left Details Column (Address & Coords)
                Column(
                    modifier = Modifier.weight(1.15f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (config.showAddress) {
                        // A blank address falls back to "city, country".
                        val address = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
                        Text(
                            text = address,
                            color = textColor,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    if (config.showCoordinates) {
                        val formattedCoords = CoordinateFormatter.formatCoordinates(
                            metadata.latitude, metadata.longitude, config.coordFormat
                        )
                        Text(
                            text = "📍 $formattedCoords",
                            color = textColor.copy(alpha = 0.95f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // A non-blank note takes this slot before accuracy; a note that is whitespace
                    // only counts as absent and lets accuracy through.
                    val noteOrAcc = if (config.showCustomNote && config.customNote.isNotBlank()) {
                        "🏷️ ${config.customNote}"
                    } else if (config.showAccuracy) {
                        "Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}"
                    } else {
                        // Null means no Text at all, so the column gets no blank line.
                        null
                    }

                    if (noteOrAcc != null) {
                        Text(
                            text = noteOrAcc,
                            color = textColor.copy(alpha = 0.9f),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // Right Details Column (Weather, Time, Altitude)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (config.showDateTime) {
                        val formattedDateTime = CoordinateFormatter.formatDateTime(
                            timeMillis, config.dateFormat, config.timeFormat
                        )
                        Text(
                            text = "🕒 $formattedDateTime",
                            color = textColor.copy(alpha = 0.95f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }

                    val weatherAltParts = mutableListOf<String>()
                    if (config.showWeather) {
                        val weather = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)
                        weatherAltParts.add("⛅ $weather")
                    }
                    if (config.showAltitude) {
                        val alt = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
                        weatherAltParts.add("⛰️ $alt")
                    }

                    // The parts are joined with " • "; a single part prints with no separator.
                    if (weatherAltParts.isNotEmpty()) {
                        Text(
                            text = weatherAltParts.joinToString(" • "),
                            color = textColor.copy(alpha = 0.9f),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }

                    val compassParts = mutableListOf<String>()
                    if (config.showCompass) {
                        // toInt() truncates toward zero, so 359.7 shows as 359, not 360.
                        compassParts.add("🧭 ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
                    }
                    if (config.showAccuracy) {
                        // Accuracy is added here whenever showAccuracy is set, whatever the left
                        // column's third line shows.
                        compassParts.add("±${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}")
                    }

                    if (compassParts.isNotEmpty()) {
                        Text(
                            text = compassParts.joinToString(" • "),
                            color = textColor.copy(alpha = 0.9f),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    } else {
        // Full size: map thumbnail beside a single details column
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (config.showMapThumbnail) {
                // The full-size thumbnail is taller than wide (104 by 114), matching the stacked
                // text lines.
                MiniMapThumbnail(
                    heading = metadata.azimuthDegrees,
                    width = 104.dp,
                    height = 114.dp,
                    lat = metadata.latitude,
                    lng = metadata.longitude,
                    mapType = config.mapType
                )
                Spacer(modifier = Modifier.width(10.dp))
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (config.showAddress) {
                    val address = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
                    Text(
                        text = address,
                        color = textColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                if (config.showCoordinates) {
                    val coords = CoordinateFormatter.formatCoordinates(
                        metadata.latitude, metadata.longitude, config.coordFormat
                    )
                    Text(
                        text = "📍 $coords",
                        color = textColor.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                if (config.showDateTime) {
                    val dateTime = CoordinateFormatter.formatDateTime(
                        timeMillis, config.dateFormat, config.timeFormat
                    )
                    // No maxLines here, so a long date and time can wrap onto more lines.
                    Text(
                        text = "🕒 $dateTime",
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 10.5.sp
                    )
                }

                // In the full layout the compass joins weather and altitude on one line; accuracy
                // moves to the note line below.
                val statsParts = mutableListOf<String>()
                if (config.showWeather) {
                    val weather = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)
                    statsParts.add("⛅ $weather")
                }
                if (config.showAltitude) {
                    val alt = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
                    statsParts.add("⛰️ $alt")
                }
                if (config.showCompass) {
                    statsParts.add("🧭 ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
                }

                if (statsParts.isNotEmpty()) {
                    Text(
                        text = statsParts.joinToString(" • "),
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 10.5.sp,
                        maxLines = 1
                    )
                }

                // The same note rule as compact: a non-blank note wins, and accuracy is then added
                // in parentheses rather than shown on its own line.
                if (config.showCustomNote && config.customNote.isNotBlank()) {
                    val accStr = if (config.showAccuracy) {
                        " (Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)})"
                    } else {
                        ""
                    }
                    Text(
                        text = "🏷️ ${config.customNote}$accStr",
                        color = textColor.copy(alpha = 0.75f),
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else if (config.showAccuracy) {
                    Text(
                        text = "Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}",
                        color = textColor.copy(alpha = 0.75f),
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
