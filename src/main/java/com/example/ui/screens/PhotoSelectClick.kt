/*
 * Click action that only stores its photo in the shared selection state, with no callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.GeoPhoto

private class PhotoSelectClick(
    private val photo: GeoPhoto,
    private val selectedPhoto: MutableState<GeoPhoto?>
) : Function0<Unit> {
    override fun invoke() {
        selectedPhoto.value = photo
    }
}
