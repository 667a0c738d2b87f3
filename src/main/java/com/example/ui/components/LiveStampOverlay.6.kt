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
import java.util.Locale

// Lays out the travel journal stamp, either as a wide row or as a narrow column.
@Composable
private fun TravelJournalStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    textColor: Color,
    modifier: Modifier,
    currentTime: Long,
    isHorizontal: Boolean
) {
    // A blank or whitespace-only city shows the fixed label "EXPLORE" instead.
    val city = metadata.city.ifBlank { "EXPLORE" }
    // Turns a whitespace-only country into "", so the isNotEmpty check below drops the separator
    // and no bare " | " is shown.
    val country = metadata.country.ifBlank { "" }
    // For example, "Paris" and "France" give the title "PARIS | FRANCE". Uppercasing follows the
    // device locale's case rules.
    val cityCountry = if (country.isNotEmpty()) " | ${country.uppercase(Locale.getDefault())}" else ""

    if (isHorizontal) {
        Row(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${city.uppercase(Locale.getDefault())}$cityCountry",
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The address appears only when enabled and not blank.
                if (config.showAddress && metadata.address.isNotBlank()) {
                    Text(
                        text = metadata.address,
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The weights 1 and 1.1 give this column about 52% of the row width left after padding
            // and the 16dp gap.
            Column(modifier = Modifier.weight(1.1f)) {
                // This line is limited to one line with no ellipsis, so long text is cut off. The
                // time comes from currentTime, so it changes only when the caller passes a new
                // value.
                Text(
                    text = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(currentTime, config.dateFormat, config.timeFormat)}",
                    color = textColor.copy(alpha = 0.9f),
                    fontSize = 9.5.sp,
                    maxLines = 1
                )
                // The altitude part is added only when showAltitude is set.
                Text(
                    text = "☀️ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} ${metadata.weatherCondition}${if (config.showAltitude) " • ⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""}",
                    color = textColor.copy(alpha = 0.85f),
                    fontSize = 9.5.sp,
                    maxLines = 1
                )
            }
        }
    } else {
        // In the narrow layout the title and data lines may wrap. Only the address is capped at
        // one line.
        Column(modifier = modifier.fillMaxWidth().padding(12.dp)) {
            Text(
                text = "${city.uppercase(Locale.getDefault())}$cityCountry",
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            if (config.showAddress && metadata.address.isNotBlank()) {
                Text(
                    text = metadata.address,
                    color = textColor.copy(alpha = 0.85f),
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(currentTime, config.dateFormat, config.timeFormat)}",
                color = textColor.copy(alpha = 0.9f),
                fontSize = 10.5.sp
            )
            Text(
                text = "☀️ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} ${metadata.weatherCondition}${if (config.showAltitude) " • ⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""}",
                color = textColor.copy(alpha = 0.85f),
                fontSize = 10.5.sp
            )
        }
    }
}
