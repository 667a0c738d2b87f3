/*
 * Draws a live photo stamp of location, time, weather and heading data, laid out as one of six
 * templates. LiveStampOverlay resolves the text color, builds a background modifier from the
 * configured style and opacity, and reads the wall-clock time. It then picks a private layout
 * composable by config.template and passes it those values along with an orientation flag. Each
 * layout formats its values through CoordinateFormatter, so the unit and format settings in
 * StampConfig apply the same way everywhere. The visibility flags in config are honoured unevenly:
 * some templates gate every line, while others always show coordinates, time, temperature or
 * altitude. Two templates draw their own fixed background and ignore the configured style.
 */
package com.example.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.BackgroundStyle
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.model.StampTemplate
import com.example.service.CoordinateFormatter
import java.util.Locale

/**
 * Entry point for the stamp. isLandscape defaults to the current configuration's orientation, so
 * the stamp switches variants on rotation unless the caller passes a value. That flag is forwarded
 * as the compact or horizontal switch of every layout, so landscape always selects the shorter,
 * row-based variant. The caller's modifier goes on the outer Box, while the style-derived modifier
 * is handed to the layout, which keeps the caller's sizing separate from the drawn background.
 */
@Composable
fun LiveStampOverlay(
    metadata: LiveMetadata,
    config: StampConfig,
    modifier: Modifier = Modifier,
    showLabel: Boolean = false,
    isLandscape: Boolean = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
) {
    // The text color is resolved once here and shared by all layouts. OUTLINE_BORDER below also
    // uses it as its border color, so the outline always matches the text.
    val textColorObj = Color(config.textColor.colorHex)
    // Current system time shown on the stamp
    val timeMillis = System.currentTimeMillis()

    // Used as an expression with no else branch, so the compiler requires a branch for every
    // BackgroundStyle. Adding a style means adding a branch here. Each styled branch clips before
    // painting the background, so the fill follows the 12.dp rounded corners, and the border is
    // drawn last on the same shape.
    val baseModifier = when (config.bgStyle) {
        // config.opacity scales only the fill alpha; the faint white border keeps a fixed 0.2
        // alpha whatever the opacity.
        BackgroundStyle.DARK_TRANSLUCENT -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF0F172A).copy(alpha = config.opacity))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
        // Same clip and opacity handling as the translucent style, but with no border.
        BackgroundStyle.SOLID_BLACK -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = config.opacity))
        // Light fill scaled by opacity, with a stronger white border at a fixed 0.4 alpha.
        BackgroundStyle.FROSTED_LIGHT -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF1F5F9).copy(alpha = config.opacity))
            .border(1.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
        // The fill is kept at 35% of the configured opacity, so the colored border carries the
        // look. For example, opacity 0.8 gives a fill alpha of 0.28.
        BackgroundStyle.OUTLINE_BORDER -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = config.opacity * 0.35f))
            .border(1.5.dp, textColorObj, RoundedCornerShape(12.dp))
        // No clip, fill or border; layouts still apply their own padding, so text keeps its inset
        // without any box behind it.
        BackgroundStyle.NO_BACKGROUND -> Modifier
    }

    // TopStart alignment pins the chosen layout to the top-left corner of whatever area the
    // caller's modifier gives the Box.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Each template maps to exactly one layout, and all of them receive the same text color,
        // time and orientation flag.
        when (config.template) {
            StampTemplate.CLASSIC_MAP -> ClassicMapStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            StampTemplate.MODERN_CARD -> ModernCardStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            // No background modifier is passed, so config.bgStyle and config.opacity have no
            // effect on this template.
            StampTemplate.SURVEYOR_FIELD -> SurveyorFieldStampLayout(metadata, config, textColorObj, timeMillis, isLandscape)
            StampTemplate.MINIMAL_BADGE -> MinimalBadgeStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            StampTemplate.TRAVEL_JOURNAL -> TravelJournalStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            // Like the surveyor template, this one gets no background modifier and paints its own
            // fixed fill.
            StampTemplate.COMPACT_BANNER -> CompactBannerStampLayout(metadata, config, textColorObj, timeMillis, isLandscape)
        }
    }
}

/**
 * Classic stamp with an optional mini map. isCompact receives the landscape flag. When it is true,
 * the thumbnail sits beside two text columns in one short row. Otherwise a taller thumbnail sits
 * beside a single stacked column. Every line here is gated by its own show flag, so with all flags
 * off only the optional thumbnail and the styled background remain.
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
    // The compact branch splits content across two columns to cut height, so some items move
    // compared with the full branch. Compass and accuracy share a line here, while the full branch
    // puts the compass with weather and altitude.
    if (isCompact) {
        // Mobile Compact stamp: Single horizontal row to save vertical space
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer is emitted only together with the thumbnail, so the text starts flush at
            // the padding when the map is hidden.
            if (config.showMapThumbnail) {
                // The thumbnail gets the device azimuth as its heading, plus the current position
                // and the configured map type. 82×58 dp keeps the row short.
                MiniMapThumbnail(
                    heading = metadata.azimuthDegrees,
                    width = 82.dp,
                    height = 58.dp,
                    lat = metadata.latitude,
                    lng = metadata.longitude,
                    mapType = config.mapType
                )
                Spacer(modifier = Modifier.width(8.dp))
            }

            // weight(1f) gives the two columns all width left after the thumbnail. They split it
            // 1.15 : 1 after the 8.dp gap. For example, 215 dp remaining minus 8 dp leaves 207 dp,
            // giving about 111 dp for the left column and 96 dp for the right.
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
                    // A non-blank address wins; otherwise the text falls back to city and country
                    // joined with a comma.
                    if (config.showAddress) {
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

                    // Formatting follows config.coordFormat; the single line is ellipsized because
                    // long formats may not fit the narrow column.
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

                    // The custom note takes precedence on this line, and accuracy is shown here
                    // only when no note is present. The right column's compass line checks
                    // showAccuracy on its own, so accuracy still appears there even when the note
                    // occupies this line.
                    val noteOrAcc = if (config.showCustomNote && config.customNote.isNotBlank()) {
                        "🏷️ ${config.customNote}"
                    } else if (config.showAccuracy) {
                        "Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}"
                    } else {
                        // null means the third line of the left column is simply not emitted.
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
                    // Uses the same time value the entry point read, formatted by the configured
                    // date and time patterns. It is limited to one line without an ellipsis.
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

                    // Parts are collected first and joined with a bullet, so separators appear
                    // only between items that are present. With only weather enabled, the line is
                    // a single item with no bullet. With neither enabled, no line is emitted.
                    val weatherAltParts = mutableListOf<String>()
                    if (config.showWeather) {
                        val weather = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)
                        weatherAltParts.add("⛅ $weather")
                    }
                    if (config.showAltitude) {
                        // Altitude is converted and labelled according to config.altitudeUnit.
                        val alt = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
                        weatherAltParts.add("⛰️ $alt")
                    }

                    if (weatherAltParts.isNotEmpty()) {
                        Text(
                            text = weatherAltParts.joinToString(" • "),
                            color = textColor.copy(alpha = 0.9f),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }

                    // toInt truncates the azimuth toward zero, so 359.7° shows as 359°. The
                    // cardinal label comes as-is from metadata. Accuracy is formatted with
                    // altitudeUnit, since there is no separate accuracy unit setting.
                    val compassParts = mutableListOf<String>()
                    if (config.showCompass) {
                        compassParts.add("🧭 ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
                    }
                    if (config.showAccuracy) {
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
            // The full-size variant uses a larger 104×114 dp thumbnail and a 10.dp gap, again only
            // when the map is enabled.
            if (config.showMapThumbnail) {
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

            // Single column taking all width after the thumbnail. Lines appear top to bottom in a
            // fixed order: address, coordinates, time, stats, then note or accuracy.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (config.showAddress) {
                    // Same fallback as the compact branch: address first, otherwise city and
                    // country.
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
                    // Slightly larger and lighter than the compact variant's coordinates, and
                    // likewise ellipsized to one line.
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
                    // No maxLines is set, so a long date-time pattern can wrap onto a second line
                    // in this branch.
                    Text(
                        text = "🕒 $dateTime",
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 10.5.sp
                    )
                }

                // Unlike the compact branch, the compass joins weather and altitude on this line.
                // Accuracy is handled separately by the note line below.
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

                // When a note is shown, accuracy is appended to it in parentheses instead of
                // getting its own line. If only showAccuracy is set, a standalone accuracy line is
                // used. With neither flag set, nothing is drawn.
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
                    // Reached only when the note is off or blank and accuracy is enabled.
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
    // The title prefers "locality, city" when both are non-blank, then the full address, then
    // "city, country". For example, a blank locality with the address "12 Main St" yields "12 Main
    // St".
    val locationTitle = if (metadata.locality.isNotBlank() && metadata.city.isNotBlank()) {
        "${metadata.locality}, ${metadata.city}"
    } else if (metadata.address.isNotBlank()) {
        metadata.address
    } else {
        "${metadata.city}, ${metadata.country}"
    }

    // compact receives the landscape flag, and true selects the two-column row.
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
                // The title is always drawn; this template does not consult showAddress.
                Text(
                    text = locationTitle,
                    color = color,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The coordinates are always drawn here, regardless of showCoordinates.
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
                    // Drawn only when the note is enabled and non-blank, prefixed with a project
                    // label.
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
                // The date-time is always drawn, regardless of showDateTime.
                Text(
                    text = CoordinateFormatter.formatDateTime(timestampMillis, config.dateFormat, config.timeFormat),
                    color = color.copy(alpha = 0.9f),
                    fontSize = 10.sp,
                    maxLines = 1
                )
                
                // Environmental details summary row
                val metaDetails = mutableListOf<String>()
                // Unlike the classic template, items here carry no emoji prefixes. The join at the
                // end adds bullets only between the items that are present.
                if (config.showWeather) {
                    metaDetails.add(CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit))
                }
                if (config.showAltitude) {
                    metaDetails.add(CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit))
                }
                if (config.showCompass) {
                    metaDetails.add("${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
                }
                
                // When weather, altitude and compass are all disabled, the second column holds
                // only the time.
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
            // In the stacked variant, the title is 1 sp larger than in the row and is likewise
            // ellipsized to one line.
            Text(
                text = locationTitle,
                color = color,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A 2.dp gap separates the bold title from the detail lines below it.
            Spacer(Modifier.height(2.dp))
            // Altitude is appended to the coordinate line here, while the row variant lists it
            // with the environmental details. Each optional suffix brings its own leading bullet,
            // so a disabled item leaves no stray separator.
            Text(
                text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat) +
                        (if (config.showAltitude) " • ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""),
                color = color.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // Starts with the always-present time and then appends weather and compass as
            // bullet-prefixed suffixes. For example, with weather off and compass on, the line
            // becomes time, bullet, then heading.
            Text(
                text = CoordinateFormatter.formatDateTime(timestampMillis, config.dateFormat, config.timeFormat) +
                        (if (config.showWeather) " • ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)}" else "") +
                        (if (config.showCompass) " • ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}" else ""),
                color = color.copy(alpha = 0.85f),
                fontSize = 10.5.sp
            )
            // Same note rule as the row variant, with no line limit, so a long note can wrap.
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

// Field survey stamp: a header line with the timestamp, then two columns of metadata readings.
@Composable
private fun SurveyorFieldStampLayout(
    metadata: LiveMetadata,
    config: StampConfig,
    color: Color,
    timestampMillis: Long,
    compact: Boolean
) {
    // Paints a fixed translucent dark fill and a rectangular border in the text color at 0.7
    // alpha, so config.bgStyle and config.opacity do not apply. Padding shrinks from 10 to 6 dp in
    // the compact (landscape) case. The config text color is used only for the border, the header
    // title and the tag. All readings are drawn in white.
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
            // A fixed header label in monospace. SpaceBetween pushes the timestamp to the right
            // edge of the same row.
            Text(
                text = "SURVEY LOG [FIELD]",
                color = color,
                fontSize = if (compact) 10.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // The time is always shown in this template, in white, regardless of showDateTime.
            Text(
                text = CoordinateFormatter.formatDateTime(timestampMillis, config.dateFormat, config.timeFormat),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = if (compact) 9.5.sp else 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        // A small gap separates the header from the readings, tighter in compact mode.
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
                // All readings use fixed-width labels padded to a common width, so values line up
                // under the monospace font.
                val coordLabel = "COORD: "
                // Coordinates are always shown here; showCoordinates is not checked.
                val coordValue = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)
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
                // Elevation and accuracy are both always shown on one line, and both use
                // altitudeUnit. This line has no maxLines, so it can wrap in a narrow column.
                val accValue = CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)
                Text(
                    text = "$elevLabel$elevValue $accValue",
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace
                )

                // Azimuth heading display
                val headingLabel = "HEAD : "
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                // Unlike the other templates, which truncate to whole degrees, this keeps one
                // decimal. For example, an azimuth of 123.456 with cardinal "SE" becomes "123.5°
                // SE".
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
                // The location value is the city alone, or the literal "Field" when the city is
                // blank.
                val locLabel = "LOC: "
                // Country and address are never shown in this template.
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
                // Temperature and the weather condition text are always shown, regardless of
                // showWeather.
                val weatherValue = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)
                Text(
                    text = "$weatherLabel$weatherValue ${metadata.weatherCondition}",
                    color = Color.White,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontFamily = FontFamily.Monospace
                )

                // Site Note tag display
                if (config.showCustomNote && config.customNote.isNotBlank()) {
                    // The tag is the only optional reading in this template, and the only one
                    // drawn in the config text color.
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
    // compact receives the landscape flag, and true selects a two-column row with the details
    // right-aligned.
    if (compact) {
        // Both children are weighted, so they take the full width between them in a 1.1 : 0.9
        // ratio.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The place text prefers "city, country" when the city is non-blank and falls back to
            // the address, the reverse of the classic template's order. No show flags are
            // consulted for any line in this template.
            Column(modifier = Modifier.weight(1.1f)) {
                Text(
                    text = "\uD83D\uDCCD " + (if (metadata.city.isNotBlank()) "${metadata.city}, ${metadata.country}" else metadata.address),
                    color = color,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Coordinates are always present, on one ellipsized line.
                Text(
                    text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat),
                    color = color.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // End alignment right-aligns the time and environment lines within the narrower right
            // column.
            Column(
                modifier = Modifier.weight(0.9f),
                horizontalAlignment = Alignment.End
            ) {
                // Time is drawn regardless of showDateTime.
                Text(
                    text = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat),
                    color = color.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    maxLines = 1
                )
                // Temperature and altitude are always shown together, regardless of showWeather
                // and showAltitude.
                Text(
                    text = "${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} • ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}",
                    color = color.copy(alpha = 0.8f),
                    fontSize = 9.5.sp,
                    maxLines = 1
                )
            }
        }
    } else {
        // The non-compact form has only two lines and omits temperature and altitude entirely.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Same place-text rule as the compact form, with a slightly larger font.
            Text(
                text = "\uD83D\uDCCD " + (if (metadata.city.isNotBlank()) "${metadata.city}, ${metadata.country}" else metadata.address),
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Coordinates and time share one ellipsized line, so a long coordinate format can push
            // the time out of view.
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
    // A blank city is replaced by the literal "EXPLORE", so the title line is never empty.
    val city = metadata.city.ifBlank { "EXPLORE" }
    // ifBlank turns a whitespace-only country into an empty string, so the isNotEmpty check below
    // treats it as missing.
    val country = metadata.country.ifBlank { "" }
    // uppercase uses the device's default locale, so case mapping follows local rules. For
    // example, country "France" yields the suffix " | FRANCE".
    val countrySuffix = if (country.isNotEmpty()) " | ${country.uppercase(Locale.getDefault())}" else ""

    // isHorizontal receives the landscape flag, and true selects the side-by-side form.
    if (isHorizontal) {
        // Two columns with a 16.dp gap, weighted 1 : 1.1 in favour of the detail column.
        Row(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // With city "Paris" and country "France", the title reads "PARIS | FRANCE". With
                // both blank, it reads "EXPLORE" with no suffix.
                Text(
                    text = "${city.uppercase(Locale.getDefault())}$countrySuffix",
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The address line needs both showAddress and a non-blank address; there is no
                // city fallback here because the title already carries the city.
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

            Column(modifier = Modifier.weight(1.1f)) {
                // Coordinates and time are always shown here, joined by a bullet.
                Text(
                    text = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(currentTime, config.dateFormat, config.timeFormat)}",
                    color = textColor.copy(alpha = 0.9f),
                    fontSize = 9.5.sp,
                    maxLines = 1
                )
                // Temperature and the condition text are always shown. Only altitude is optional,
                // and it is appended with its own bullet.
                Text(
                    text = "☀️ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} ${metadata.weatherCondition}${if (config.showAltitude) " • ⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""}",
                    color = textColor.copy(alpha = 0.85f),
                    fontSize = 9.5.sp,
                    maxLines = 1
                )
            }
        }
    } else {
        // The narrow column form sets no maxLines on the title or detail lines, so long values
        // wrap instead of being cut.
        Column(modifier = modifier.fillMaxWidth().padding(12.dp)) {
            // The title here is 2 sp larger than in the row form.
            Text(
                text = "${city.uppercase(Locale.getDefault())}$countrySuffix",
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            // Same address rule as the row form.
            if (config.showAddress && metadata.address.isNotBlank()) {
                Text(
                    text = metadata.address,
                    color = textColor.copy(alpha = 0.85f),
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Same content as the row form's first detail line, at a larger size.
            Text(
                text = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(currentTime, config.dateFormat, config.timeFormat)}",
                color = textColor.copy(alpha = 0.9f),
                fontSize = 10.5.sp
            )
            // Same weather and optional altitude line as the row form.
            Text(
                text = "☀️ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} ${metadata.weatherCondition}${if (config.showAltitude) " • ⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""}",
                color = textColor.copy(alpha = 0.85f),
                fontSize = 10.5.sp
            )
        }
    }
}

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
    // Paints its own fixed translucent fill and a thin rectangular border tinted by the text
    // color, so config.bgStyle and config.opacity are ignored. Vertical padding shrinks to 4.dp in
    // the compact (landscape) case.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xCC0F172A))
            .border(width = 0.75.dp, color = textColor.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ifBlank falls back to "city, country" when the address is empty or whitespace.
        val shortAddr = metadata.address.ifBlank { "${metadata.city}, ${metadata.country}" }
        // The address line is always present; showAddress is not consulted.
        Text(
            text = "📍 $shortAddr",
            color = textColor,
            fontSize = if (compact) 10.5.sp else 11.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Coordinates and time are always shown together, separated by a spaced bullet.
        Text(
            text = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat) +
                   "  •  " + CoordinateFormatter.formatDateTime(timeMillis, config.dateFormat, config.timeFormat),
            color = textColor.copy(alpha = 0.9f),
            fontSize = if (compact) 9.5.sp else 10.sp,
            maxLines = 1
        )
        // The third line appears only in the non-compact (portrait) case, so in landscape the
        // weather, altitude, heading and note are all hidden.
        if (!compact) {
            // Temperature, condition, altitude and truncated heading are always included,
            // separated by pipes. The optional note comes last, so the one-line ellipsis cuts the
            // note before the other fields when space runs out.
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
