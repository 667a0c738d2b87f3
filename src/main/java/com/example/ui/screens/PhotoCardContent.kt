/*
 * Renders one gallery photo as a clickable card whose layout depends on a flag: a cropped square
 * thumbnail in grid mode, or in list mode a small thumbnail beside a place line and a
 * coordinates-and-heading line. Both load the thumbnail file when one is set, and otherwise the
 * full image file.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

/**
 * Declared on ColumnScope so it can be called inside the list Card's content lambda, which
 * supplies that receiver.
 */
@Composable
private fun ColumnScope.PhotoCardContent(
    photo: GeoPhoto
) {
    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A photo without a thumbnail path still shows its full image, cropped to fill the 54dp
        // rounded square.
        AsyncImage(
            model = File(photo.thumbnailPath ?: photo.filePath),
            contentDescription = "Photo thumbnail",
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left after the 54dp image and the 12dp
        // spacer, so a long address is ellipsized instead of pushing past the card.
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to "city, country" when no street address is known
            Text(
                text = if (photo.address.isNotBlank()) photo.address else "${photo.city}, ${photo.country}",
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            val latStr = format4(photo.latitude)
            val lonStr = format4(photo.longitude)
            // toInt truncates the azimuth, so 359.9 shows as 359°; the coordinates appear exactly
            // as format4 returns them.
            Text(
                text = "📍 $latStr°, $lonStr° • 🧭 ${photo.azimuthDegrees.toInt()}°",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * One gallery cell: a square thumbnail tile in grid mode, a full-width row card in list mode.
 */
@Composable
fun PhotoGridCard(photo: GeoPhoto, isGridView: Boolean, onClick: () -> Unit) {
    // In grid mode the image fills the cell's width and aspectRatio(1f) makes its height equal to
    // that width, so every tile is square.
    if (isGridView) {
        Card(onClick = onClick, shape = RoundedCornerShape(10.dp)) {
            AsyncImage(
                model = File(photo.thumbnailPath ?: photo.filePath),
                contentDescription = "Photo thumbnail",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentScale = ContentScale.Crop
            )
        }
    } else {
        // List mode tints the card with the surface-variant colour at 60% opacity and hands its
        // content to PhotoCardContent.
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            )
        ) { PhotoCardContent(photo) }
    }
}
