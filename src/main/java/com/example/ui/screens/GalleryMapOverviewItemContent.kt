/*
 * Draws one entry of the map overview grid: the photo at index i becomes a rounded, full-width
 * card whose colour shows whether it is the photo held in the shared selectedPhoto state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.model.GeoPhoto

class GalleryMapOverviewItemContent (
    private val items: List<GeoPhoto>,
    private val onPhotoClick: (GeoPhoto) -> Unit,
    private val selectedPhoto: MutableState<GeoPhoto?>,
) {
    @Composable fun LazyGridItemScope.invoke(i: Int) {
        val item = items[i]
        // A null selection highlights nothing, and matching is by id, so a different instance with
        // the same id still counts as selected.
        val isSelected = selectedPhoto.value.let { it != null && item.id == it.id }
        // The click handler is remembered with item and onPhotoClick as keys, so it is rebuilt
        // only when either of them changes.
        Card(
            onClick = remember(item, onPhotoClick) { GalleryMapOverviewCardClick(item, onPhotoClick, selectedPhoto) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                },
            ),
        ) { GalleryMapOverviewCardContent(item) }
    }
}
