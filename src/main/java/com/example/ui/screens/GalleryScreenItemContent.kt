/*
 * Renders the gallery entry at index i with PhotoGridCard, passing isGridView and a click handler
 * bound to that photo.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.model.GeoPhoto

class GalleryScreenItemContent (
    private val items: List<GeoPhoto>,
    private val isGridView: Boolean,
    private val onPhotoClick: (GeoPhoto) -> Unit,
) {
    @Composable fun LazyGridItemScope.invoke(i: Int) {
        val item = items[i]
        // Rebuilt only when the callback or the photo changes.
        val onClick = remember(onPhotoClick, item) { GalleryScreenPhotoClick(onPhotoClick,item) }
        PhotoGridCard(item,isGridView,onClick)
    }
}
