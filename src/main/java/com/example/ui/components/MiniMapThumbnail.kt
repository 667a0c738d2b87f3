/*
 * Draws a small rounded map preview with the given location at its centre, or just a coloured
 * background when there is no usable location. A background effect converts the latitude and
 * longitude to Web Mercator tile coordinates, loads every tile in a window around that point
 * through Coil, and publishes the results in one assignment to the `loadedTiles` state. The Canvas
 * repeats the same projection from its own size and paints whichever of those tiles are present,
 * offset so the point lands at the centre. A fixed red pin and an "N" label are drawn on top.
 */
package com.example.ui.components

import android.graphics.drawable.BitmapDrawable
import coil.Coil
import coil.request.ImageRequest
import com.example.model.MapTileType
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Both `lat` and `lng` must be non-null to show tiles. `width` and `height` fall back to
 * `defaultSize`, so a single value gives a square thumbnail.
 */
@Composable
fun MiniMapThumbnail(
    heading: Float,
    defaultSize: Dp = 104.dp,
    width: Dp = defaultSize,
    height: Dp = defaultSize,
    lat: Double? = null,
    lng: Double? = null,
    zoomLevel: Int = 18,
    mapType: MapTileType = MapTileType.SATELLITE,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    
    // This colour fills the thumbnail wherever a tile is missing or still loading.
    val bgColor = when (mapType) {
        MapTileType.STANDARD -> Color(0xFFF1EFEA)
        MapTileType.TERRAIN -> Color(0xFFDFE2DB)
        MapTileType.SATELLITE -> Color(0xFF0F1E33)
    }
    
    // Keys name only the tile column and row, so the cache starts empty for each zoom and map type.
    var loadedTiles by remember(zoomLevel, mapType) { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }

    val thumbWidthPx = with(density) { width.toPx() }
    val thumbHeightPx = with(density) { height.toPx() }
    // Tiles are drawn at 1.35 times the thumbnail width, and height plays no part. For example,
    // 104dp at density 2 gives a width of 208px and tiles of 280.8px.
    val tileSize = thumbWidthPx * 1.35f

    // An exact (0.0, 0.0) counts as no location.
    val hasLocation = lat != null && lng != null && (lat != 0.0 || lng != 0.0)

    if (hasLocation) {
        val lat = lat!!
        val lon = lng!!
        // The clamp keeps latitude within the Mercator limit, where the tan/log term stays finite.
        val latClamped = lat.coerceIn(-85.0511, 85.0511)
        val latRad = Math.toRadians(latClamped)
        // `n` is the number of tiles per axis at this zoom. At zoom 18 it is 262144.
        val n = 1 shl zoomLevel
        // `fx` and `fy` are fractional tile coordinates: the integer part picks the tile and the
        // fraction is the position inside it. Longitude 0 and latitude 0 both give n/2.
        val fx = (lon + 180.0) / 360.0 * n
        val fy = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n
        // The range covers half the thumbnail measured in tiles (208/2/280.8 ≈ 0.37), plus one
        // extra tile on each side. With fx = 131072.5 the columns run from 131071 to 131074, which
        // is four columns.
        val minTileXIdx = Math.floor(fx - (thumbWidthPx / 2f / tileSize)).toInt() - 1
        val maxTileXIdx = Math.ceil(fx + (thumbWidthPx / 2f / tileSize)).toInt() + 1
        val minTileYIdx = Math.floor(fy - (thumbHeightPx / 2f / tileSize)).toInt() - 1
        val maxTileYIdx = Math.ceil(fy + (thumbHeightPx / 2f / tileSize)).toInt() + 1

        // The effect restarts, cancelling any run in progress, only when the tile range, zoom or
        // map type changes. Small moves that stay inside the same range do not trigger a reload.
        LaunchedEffect(minTileXIdx, maxTileXIdx, minTileYIdx, maxTileYIdx, zoomLevel, mapType) {
            // Network requests and decoding run on the IO dispatcher, and tiles load one after
            // another.
            withContext(Dispatchers.IO) {
                val loader = Coil.imageLoader(context)
                val currentTiles = mutableMapOf<String, ImageBitmap>()
                for (tx in minTileXIdx..maxTileXIdx) {
                    for (ty in minTileYIdx..maxTileYIdx) {
                        val key = "$tx,$ty"
                        // Bitmaps already held from the previous run are reused without a new
                        // request.
                        val cached = loadedTiles[key]
                        if (cached != null) {
                            currentTiles[key] = cached
                            continue
                        }
                        
                        // Deterministic rotation across sub-servers
                        val sub = Math.abs((tx + ty) % 4)
                        val tileUrl = when (mapType) {
                            MapTileType.STANDARD -> "https://mt$sub.google.com/vt/lyrs=m&x=$tx&y=$ty&z=$zoomLevel"
                            MapTileType.SATELLITE -> "https://mt$sub.google.com/vt/lyrs=y&x=$tx&y=$ty&z=$zoomLevel"
                            MapTileType.TERRAIN -> "https://mt$sub.google.com/vt/lyrs=p&x=$tx&y=$ty&z=$zoomLevel"
                        }
                        // The satellite fallback orders the path as zoom/row/column, while the
                        // other fallback uses zoom/column/row.
                        val fallbackUrl = if (mapType == MapTileType.SATELLITE) {
                            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$zoomLevel/$ty/$tx"
                        } else {
                            "https://tile.openstreetmap.org/$zoomLevel/$tx/$ty.png"
                        }
                        
                        // Any other exception is swallowed, so that tile stays absent and the
                        // remaining tiles still load.
                        try {
                            // `allowHardware(false)` asks Coil for a software bitmap rather than a
                            // hardware one.
                            val request = ImageRequest.Builder(context)
                                .data(tileUrl)
                                .addHeader("User-Agent", "Mozilla/5.0 (Android; Map Camera)")
                                .allowHardware(false)
                                .build()
                            val result = loader.execute(request)
                            // Only a `BitmapDrawable` result is used. Any other drawable type, or
                            // a failed request with no drawable, gives null and falls through to
                            // the fallback server.
                            val bmp = (result.drawable as? BitmapDrawable)?.bitmap
                            if (bmp != null) {
                                currentTiles[key] = bmp.asImageBitmap()
                            } else {
                                // fallback
                                val fReq = ImageRequest.Builder(context)
                                    .data(fallbackUrl)
                                    .addHeader("User-Agent", "GPSMapCamera/1.0")
                                    .allowHardware(false)
                                    .build()
                                val fRes = loader.execute(fReq)
                                val fBmp = (fRes.drawable as? BitmapDrawable)?.bitmap
                                if (fBmp != null) {
                                    currentTiles[key] = fBmp.asImageBitmap()
                                }
                            }
                        } catch (e: Exception) {
                            // A cancelled run stops here, so it never writes its partial map.
                            if (e is CancellationException) throw e
                        }
                    }
                }
                // The whole map is replaced, so tiles that have left the range are dropped.
                // Assigning the state makes the Canvas redraw.
                loadedTiles = currentTiles
            }
        }
    }

    // Clipping comes before the background, so both the fill and any tiles that spill past the
    // edges are cut to the rounded corners.
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .border(1.dp, Color(0x6638BDF8), RoundedCornerShape(10.dp))
    ) {
        // Render the loaded map tiles centred on the location
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The centre of the Canvas is where the location is placed.
            val cx = size.width / 2f
            val cy = size.height / 2f

            if (hasLocation) {
                val lat = lat!!
                val lon = lng!!
                val latClamped = lat.coerceIn(-85.0511, 85.0511)
                val latRad = Math.toRadians(latClamped)
                val n = (1 shl zoomLevel).toDouble()
                val fx = (lon + 180.0) / 360.0 * n
                val fy = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n
                // This range uses the drawn size instead of the dp values. It matches the effect's
                // range when the Box is laid out at exactly `width` by `height`.
                val minTileXIdx = Math.floor(fx - (size.width / 2f / tileSize)).toInt() - 1
                val maxTileXIdx = Math.ceil(fx + (size.width / 2f / tileSize)).toInt() + 1
                val minTileYIdx = Math.floor(fy - (size.height / 2f / tileSize)).toInt() - 1
                val maxTileYIdx = Math.ceil(fy + (size.height / 2f / tileSize)).toInt() + 1

                for (tx in minTileXIdx..maxTileXIdx) {
                    for (ty in minTileYIdx..maxTileYIdx) {
                        val key = "$tx,$ty"
                        val bmp = loadedTiles[key]
                        // A tile's top-left corner sits at the centre plus (tile index minus
                        // fractional coordinate) times `tileSize`. With fx = 131072.5, column
                        // 131072 starts 140.4px left of centre.
                        val screenX = cx + ((tx - fx) * tileSize).toFloat()
                        val screenY = cy + ((ty - fy) * tileSize).toFloat()
                        // Tiles that have not loaded yet are skipped, so the background shows
                        // through in their place.
                        if (bmp != null) {
                            // Each bitmap is scaled to a square of `tileSize` pixels, rounded to
                            // whole pixels.
                            drawImage(
                                image = bmp,
                                dstOffset = IntOffset(screenX.roundToInt(), screenY.roundToInt()),
                                dstSize = IntSize(tileSize.roundToInt(), tileSize.roundToInt())
                            )
                        }
                    }
                }
            }

            // Draw location pin marker red dot overlay
            val pinOffset = Offset(cx, cy)
            // The four concentric circles, from the faint outer halo to the white core, use radii
            // in raw pixels. Their on-screen size therefore changes with screen density, and they
            // are drawn even when there is no location.
            drawCircle(
                color = Color(0x33EF4444),
                radius = 18f,
                center = pinOffset
            )
            drawCircle(
                color = Color(0x66EF4444),
                radius = 10f,
                center = pinOffset
            )
            drawCircle(
                color = Color(0xFFEF4444),
                radius = 5f,
                center = pinOffset
            )
            drawCircle(
                color = Color.White,
                radius = 2f,
                center = pinOffset
            )
        }
        
        // North pointer text indicator
        Text(
            text = "N",
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.TopCenter)
        )
    }
}
