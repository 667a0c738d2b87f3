/*
 * Fetches map tile images for a rectangular tile range on the IO dispatcher and publishes them as
 * one map keyed "tx,ty". Tiles already held in the shared state are reused. Others are requested
 * from a primary URL built from the map type, zoom level and tile coordinates, and a second URL is
 * tried when the first yields no bitmap. The state is replaced once at the end, so tiles outside
 * the range are dropped and observers see a single update per call.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import coil.Coil
import coil.request.ImageRequest
import com.example.model.MapTileType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Both ranges are inclusive; if a min exceeds its max, no tiles are visited and the state becomes
 * an empty map.
 */
internal suspend fun loadMiniMapTiles(
    context: Context,
    minTx: Int,
    maxTx: Int,
    minTy: Int,
    maxTy: Int,
    tileBitmaps: MutableState<Map<String, ImageBitmap>>,
    mapType: MutableState<MapTileType>,
    zoomLevel: MutableState<Int>
) {
    withContext(Dispatchers.IO) {
        val imageLoader = Coil.imageLoader(context)
        val loadedTiles = mutableMapOf<String, ImageBitmap>()
        for (tx in minTx..maxTx) {
            for (ty in minTy..maxTy) {
                val key = "$tx,$ty"
                if (!tileBitmaps.value.containsKey(key)) {
                    // Spreads requests over four host subdomains: tx=5, ty=6 gives 11 % 4 = 3, and
                    // abs keeps negative sums in range, e.g. -5 % 4 = -1 becomes 1.
                    val subd = abs((tx + ty) % 4)
                    val tileUrl = when (mapType.value) {
                        MapTileType.STANDARD -> "https://mt$subd.google.com/vt/lyrs=m&x=$tx&y=$ty&z=${zoomLevel.value}"
                        MapTileType.SATELLITE -> "https://mt$subd.google.com/vt/lyrs=y&x=$tx&y=$ty&z=${zoomLevel.value}"
                        MapTileType.TERRAIN -> "https://mt$subd.google.com/vt/lyrs=p&x=$tx&y=$ty&z=${zoomLevel.value}"
                    }
                    
                    // The satellite fallback path puts y before x, while the standard and terrain
                    // fallbacks share one URL with x before y.
                    val altUrl = when (mapType.value) {
                        MapTileType.STANDARD -> "https://tile.openstreetmap.org/${zoomLevel.value}/$tx/$ty.png"
                        MapTileType.SATELLITE -> "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/${zoomLevel.value}/$ty/$tx"
                        MapTileType.TERRAIN -> "https://tile.openstreetmap.org/${zoomLevel.value}/$tx/$ty.png"
                    }
                    
                    // Any exception but cancellation skips only this tile, which stays absent and is
                    // tried again on the next call.
                    try {
                        val request = ImageRequest.Builder(context)
                            .data(tileUrl)
                            .addHeader("User-Agent", "Mozilla/5.0 (Android; Map Camera)")
                            .allowHardware(false)
                            .build()
                        var result = imageLoader.execute(request)
                        val drawable = result.drawable
                        var bitmap: Bitmap? = null
                        // Only a BitmapDrawable yields a bitmap; a failed request or any other
                        // drawable type leaves it null, which triggers the fallback request.
                        if (drawable is BitmapDrawable) {
                            bitmap = drawable.bitmap
                        }
                        
                        if (bitmap == null) {
                            val fallbackRequest = ImageRequest.Builder(context)
                                .data(altUrl)
                                .addHeader("User-Agent", "GPSMapCamera/1.0")
                                .allowHardware(false)
                                .build()
                            result = imageLoader.execute(fallbackRequest)
                            val fallbackDrawable = result.drawable
                            if (fallbackDrawable is BitmapDrawable) {
                                bitmap = fallbackDrawable.bitmap
                            }
                        }
                        
                        // If both sources give no bitmap, the key is left out of the new map, so
                        // the tile is requested again on a later call.
                        if (bitmap != null) {
                            loadedTiles[key] = bitmap.asImageBitmap()
                        }
                    } catch (e: Exception) {
                        // Tile fetch error, skip tile. A cancelled load stops, so it never writes its
                        // partial map over a newer load's tiles.
                        if (e is CancellationException) throw e
                    }
                } else {
                    // The !! relies on the key having just been found in this same state map.
                    loadedTiles[key] = tileBitmaps.value[key]!!
                }
            }
        }
        tileBitmaps.value = loadedTiles
    }
}
