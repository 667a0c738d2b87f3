/*
 * Click action that stores its photo in the shared selection state before passing the same photo
 * to the callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.GeoPhoto

class GalleryMapOverviewCardClick(
    private val photo: GeoPhoto,
    private val onPhotoClick: (GeoPhoto) -> Unit,
    private val selectedPhoto: MutableState<GeoPhoto?>
) : Function0<Unit> {
    override operator fun invoke() {
        selectedPhoto.value = photo
        onPhotoClick(photo)
    }
}
