package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// Compact banner: the location line, the coordinates with time, and, when not
// compact, the weather and altitude line.
@Composable
private fun CompactBannerStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    textColor: Color,
    timeMillis: Long,
    compact: Boolean
) {
    // Alpha 0xCC is 204/255, about 80% opacity, so the photo shows faintly through the banner.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xCC0F172A))
            .border(width = 0.75.dp, color = textColor.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank address, including one of only spaces, falls back to "city, country".
        val shortAddr = metadata.address.ifBlank { "${metadata.city}, ${metadata.country}" }
        Text(
            text = "📍 $shortAddr",
            color = textColor,
            fontSize = if (compact) 10.5.sp else 11.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // No overflow is set, so the default Clip applies: a long coordinate and time line is cut
        // at the edge without an ellipsis.
        Text(
            text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat) +
                   "  •  " + CoordinateFormatter.formatDateTime(timeMillis, config.dateFormat, config.timeFormat),
            color = textColor.copy(alpha = 0.9f),
            fontSize = if (compact) 9.5.sp else 10.sp,
            maxLines = 1
        )
        if (!compact) {
            // The custom note goes last, so the ellipsis cuts it before the weather, altitude or
            // heading. It shows only when enabled and not blank. The azimuth is truncated toward
            // zero, so 359.7 shows as 359°.
            Text(
                text = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit) +
                       " ${metadata.weatherCondition} | " +
                       CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit) +
                       " | ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}" +
                       if (config.showCustomNote && config.customNote.isNotBlank()) " | ${config.customNote}" else "",
                color = textColor.copy(alpha = 0.8f),
                fontSize = 9.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
