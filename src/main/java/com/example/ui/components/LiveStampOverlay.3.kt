package com.example.ui.components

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.service.CoordinateFormatter

// Lays out the location, coordinate, time and weather lines of a stamp card
// in either a compact row or a stacked column.
@Composable
private fun ModernCardStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    color: Color,
    modifier: Modifier,
    timestampMillis: Long,
    compact: Boolean
) {
    // Uses "locality, city" only when both parts are non-blank, then the full address. Otherwise
    // it falls back to "city, country" without checking either part.
    val locationTitle = if (metadata.locality.isNotBlank() && metadata.city.isNotBlank()) {
        "${metadata.locality}, ${metadata.city}"
    } else if (metadata.address.isNotBlank()) {
        metadata.address
    } else {
        "${metadata.city}, ${metadata.country}"
    }

    // The compact columns share the width left after the 16dp gap in a 1 : 1.05 ratio, so the time
    // column is slightly wider.
    if (compact) {
        // Two-column row layout
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Column 1: address and coordinates
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = locationTitle,
                    color = color,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat),
                    color = color.copy(alpha = 0.9f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Optional project note
                if (config.showCustomNote && config.customNote.isNotBlank()) {
                    Text(
                        text = "Project: ${config.customNote}",
                        color = color.copy(alpha = 0.75f),
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Column 2: Timestamp & Environmental (Temp, Altitude, Compass)
            Column(
                modifier = Modifier.weight(1.05f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // maxLines = 1 without an overflow setting clips a long date and time instead of
                // ending it with an ellipsis.
                Text(
                    text = CoordinateFormatter.formatDateTime(timestampMillis, config.dateFormat, config.timeFormat),
                    color = color.copy(alpha = 0.9f),
                    fontSize = 10.sp,
                    maxLines = 1
                )
                
                // Environmental details summary row
                val metaDetails = mutableListOf<String>()
                // The order of these checks fixes the order in the joined line: temperature, then
                // altitude, then compass. With all three on it reads "temp • alt • heading".
                if (config.showWeather) {
                    metaDetails.add(CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit))
                }
                if (config.showAltitude) {
                    metaDetails.add(CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit))
                }
                if (config.showCompass) {
                    // toInt() truncates rather than rounds, so 359.7 degrees shows as 359°.
                    metaDetails.add("${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
                }
                
                // With weather, altitude and compass all off, no line is emitted at all, so the
                // column has no empty third row.
                if (metaDetails.isNotEmpty()) {
                    Text(
                        text = metaDetails.joinToString(" • "),
                        color = color.copy(alpha = 0.85f),
                        fontSize = 9.5.sp,
                        maxLines = 1
                    )
                }
            }
        }
    } else {
        // Stacked column layout
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = locationTitle,
                color = color,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            // The stacked layout puts altitude on the coordinates line, while the compact layout
            // groups it with temperature and heading.
            Text(
                text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat) +
                        (if (config.showAltitude) " • ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""),
                color = color.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // Each optional part carries its own leading " • ", so a disabled part leaves no stray
            // separator.
            Text(
                text = CoordinateFormatter.formatDateTime(timestampMillis, config.dateFormat, config.timeFormat) +
                        (if (config.showWeather) " • ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)}" else "") +
                        (if (config.showCompass) " • ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}" else ""),
                color = color.copy(alpha = 0.85f),
                fontSize = 10.5.sp
            )
            // A blank note is hidden even when the note toggle is on.
            if (config.showCustomNote && config.customNote.isNotBlank()) {
                Text(
                    text = "Project: ${config.customNote}",
                    color = color.copy(alpha = 0.75f),
                    fontSize = 10.sp
                )
            }
        }
    }
}
