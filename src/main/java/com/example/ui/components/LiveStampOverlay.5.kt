package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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

// Minimal badge stamp: place, coordinates, time, temperature and altitude,
// either in a compact two-column row or in a two-line column.
@Composable
private fun MinimalBadgeStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    color: Color,
    modifier: Modifier,
    timestamp: Long,
    compact: Boolean
) {
    if (compact) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Row weights are relative, so 1.1 and 0.9 give the left column 55% of the padded
            // width and the right column 45%.
            Column(modifier = Modifier.weight(1.1f)) {
                // Shows "city, country" when a city is present and otherwise falls back to the
                // full address. The line is ellipsized to fit its column.
                Text(
                    text = "\uD83D\uDCCD " + (if (metadata.city.isNotBlank()) "${metadata.city}, ${metadata.country}" else metadata.address),
                    color = color,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat),
                    color = color.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(
                modifier = Modifier.weight(0.9f),
                horizontalAlignment = Alignment.End
            ) {
                // No overflow is set here, so a long date-time is clipped at the column edge
                // rather than ending in an ellipsis.
                Text(
                    text = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat),
                    color = color.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    maxLines = 1
                )
                // Temperature and altitude appear only in the compact row. The two-line column
                // never shows them.
                Text(
                    text = "${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} • ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}",
                    color = color.copy(alpha = 0.8f),
                    fontSize = 9.5.sp,
                    maxLines = 1
                )
            }
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "\uD83D\uDCCD " + (if (metadata.city.isNotBlank()) "${metadata.city}, ${metadata.country}" else metadata.address),
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Coordinates and date-time share a single line here. When the line is too long, the
            // ellipsis cuts the date-time first, since it comes last.
            Text(
                text = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}",
                color = color.copy(alpha = 0.85f),
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
