/*
 * Shows a one-row summary of a GeoPhoto inside a column: a rounded, cropped 50dp thumbnail, a 12dp
 * gap, then a text column with a bold place label over a coordinates-and-heading line. The image
 * and both texts are read straight from the photo, with no state of their own. The place label and
 * thumbnail source each pick a fallback when a field is missing, so a photo without a thumbnail or
 * address still fills the row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.GeoPhoto
import java.io.File

@Composable
internal fun ColumnScope.GalleryMapOverviewCardContent(photo: GeoPhoto) {
    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Loads from the thumbnail file when thumbnailPath is non-null, otherwise from the full
        // photo file, cropped to fill the square.
        AsyncImage(
            model = File(photo.thumbnailPath ?: photo.filePath),
            contentDescription = "Photo thumbnail",
            modifier = Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1f gives the text column all width left after the 50dp image and 12dp spacer, so
        // long labels ellipsize instead of overflowing.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            // A blank address, including one of only spaces, falls back to "city, country", for
            // example "Oslo, Norway".
            Text(
                text = if (photo.address.isBlank()) "${photo.city}, ${photo.country}" else photo.address,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The azimuth is truncated toward zero by toInt, so 123.9 shows as 123°.
            val coordsText = "📍 ${format4(photo.latitude)}°, ${format4(photo.longitude)}° • 🧭 ${photo.azimuthDegrees.toInt()}°"
            Text(
                text = coordsText,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
