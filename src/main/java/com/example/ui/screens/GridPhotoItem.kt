/*
 * Draws one tappable card for the photo at a given index in a lazy grid, showing its thumbnail,
 * place label and coordinates. Selection lives in a MutableState shared across all items: tapping
 * a card writes its photo into that state, and each card compares its own id against the state to
 * pick a highlighted or muted background. Because every card reads the same state, a tap recolors
 * both the previously selected card and the new one on the next recomposition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
fun LazyGridItemScope.GridPhotoItem(photos: List<GeoPhoto>, selectedMapPhotoState: MutableState<GeoPhoto?>, index: Int) {
    // The index must be within photos, or the list lookup throws.
    val photo = photos[index]
    // Matching by id rather than by object means a changed copy of the selected photo, sharing its
    // id, still shows as selected.
    val isSelected = selectedMapPhotoState.value?.id == photo.id

    // Remembering the lambda per photo keeps the same onClick instance across recompositions until
    // this item's photo changes.
    Card(    
        onClick = remember(photo) { { selectedMapPhotoState.value = photo } },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
        )
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            AsyncImage(
                model = File(photo.thumbnailPath ?: photo.filePath),
                contentDescription = "Photo thumbnail",
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            // With fill false the column is capped at the remaining width but may be narrower,
            // unlike the overview card whose text column always fills it.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f, fill = false)) {
                // Without wrapping, the label stays on one line and is cut with an ellipsis at the
                // column edge.
                Text(
                    text = if (photo.address.isBlank()) "${photo.city}, ${photo.country}" else photo.address,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )

                // The heading is truncated toward zero, so an azimuth of 359.7 shows as 359°.
                val coordsText = "📍 ${format4(photo.latitude)}°, ${format4(photo.longitude)}° • 🧭 ${photo.azimuthDegrees.toInt()}°"

                Text(
                    text = coordsText,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
