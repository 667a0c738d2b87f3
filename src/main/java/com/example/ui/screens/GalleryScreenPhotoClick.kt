/*
 * Binds one photo to onPhotoClick as a no-argument click handler.
 */
package com.example.ui.screens

import com.example.model.GeoPhoto

class GalleryScreenPhotoClick(
    private val onPhotoClick: (GeoPhoto) -> Unit,
    private val photo: GeoPhoto,
) : () -> Unit  {override fun invoke() = onPhotoClick(photo)}
