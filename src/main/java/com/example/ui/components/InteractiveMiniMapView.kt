/*
 * Renders a small map card centred on a latitude and longitude by placing slippy-map tiles on a
 * Canvas around a fixed centre marker, with a heading badge, an external-maps button, a coordinate
 * bar and controls for map type and zoom. The coordinate is converted to fractional Web Mercator
 * tile coordinates at the current zoom, and a rectangle of tile indices is derived from them. A
 * LaunchedEffect keyed on that rectangle, the zoom and the map type empties the shared tile map
 * and hands it to loadMiniMapTiles to fill. The Canvas redraws from that map whenever it changes,
 * drawing whichever tiles are present and leaving the background colour elsewhere. Map type and
 * zoom live in local state seeded from the parameters, so the switcher and zoom buttons change the
 * view directly, and a type change is also reported through onTypeChange.
 */
package com.example.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MapTileType
import com.example.ui.theme.SkyBluePrimary
import com.example.ui.theme.SlateSurfaceVariant
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Draws the map card for one coordinate. heading and directionLabel only feed the badge text, and
 * address only feeds the label of the external-maps link. zoom and type are starting values that
 * the user can change from inside the card. heightDp sets the height of the map area but not the
 * tile size, which stays at 200 dp.
 */
@Composable
fun InteractiveMiniMapView(
    latitude: Double,
    longitude: Double,
    heading: Float,
    directionLabel: String,
    address: String = "",
    heightDp: Dp = 200.dp,
    zoom: Int = 18,
    type: MapTileType = MapTileType.SATELLITE,
    onTypeChange: ((MapTileType) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The same context is passed to the tile loader and used to start the maps activity and show
    // the toast.
    val context = LocalContext.current
    // Keyed on type, so a different type from the caller replaces the local choice, while a tap in
    // the switcher changes only this state until the caller passes a new value.
    val mapTypeState = remember(type) { mutableStateOf(type) }
    // Zoom is held within 7..20, the same bounds the zoom buttons check: a caller value of 22
    // starts at 20 and 3 starts at 7. A new zoom argument discards any zoom the user set with the
    // buttons.
    val dynamicZoom = remember(zoom) { mutableStateOf(zoom.coerceIn(7, 20)) }

    // Number of tiles along each axis at this zoom is 2^zoom, for example 262144 at zoom 18. It is
    // computed as an Int shift and then widened, which fits because zoom is at most 20.
    val n = (1 shl dynamicZoom.value).toDouble()
    // Web Mercator is only defined up to about ±85.0511°, and beyond that the tan/cos term grows
    // without bound, so latitude is clamped before conversion. Longitude is not clamped.
    val clampedLat = latitude.coerceIn(-85.0511, 85.0511)
    val latRad = Math.toRadians(clampedLat)
    
    // Fractional tile column: longitude -180 maps to 0 and +180 maps to n, so longitude 0 at zoom
    // 18 gives 131072.0. The fractional part is the position inside the tile.
    val centerTileX = (longitude + 180.0) / 360.0 * n
    // Fractional tile row from the Mercator projection, 0 at the north edge and n at the south.
    // Latitude 0 gives ln(0 + 1) = 0, so (1 - 0) / 2 * n = 131072.0 at zoom 18, and northern
    // latitudes give smaller rows.
    val centerTileY = (1.0 - ln(Math.tan(latRad) + (1.0 / Math.cos(latRad))) / Math.PI) / 2.0 * n

    // Fill colour seen behind and between tiles while they are missing or loading, chosen per map
    // type.
    val bgColor = when (mapTypeState.value) {
        MapTileType.STANDARD -> Color(0xFFF1EFEA)
        MapTileType.SATELLITE -> Color(0xFF0F172A)
        MapTileType.TERRAIN -> Color(0xFFDFE2DB)
    }

    // The border and the top clip of the map area use the same 14 dp radius as the card shape, so
    // the outline and the map corners line up.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.35f), RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0B132B))
    ) {
        Column {
            // Tiles keyed by "x,y" strings, as read by the Canvas below. It is created with
            // remember and no key, so it survives recomposition and is emptied only by the effect.
            val tilesState = remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }

            val density = androidx.compose.ui.platform.LocalDensity.current
            // One tile is drawn as a 200 dp square converted to pixels (400 px at density 2),
            // independent of the map area height.
            val tileSizePx = with(density) { 200.dp.toPx() }
            
            // The visible range plus one tile of margin on every side: 2.5 tiles left and right of
            // the centre. For centerTileX 131072.3, startX = floor(131069.8) - 1 = 131068 and endX
            // = ceil(131074.8) + 1 = 131076, which gives nine columns.
            val startX = floor(centerTileX - 2.5).toInt() - 1
            val endX = ceil(centerTileX + 2.5).toInt() + 1
            // Rows follow the same rule with 1.5 tiles. For centerTileY 131072.3, startY = 131070
            // - 1 = 131069 and endY = 131074 + 1 = 131075, which gives seven rows and 63 tiles in
            // all. Because the bounds are integers, small moves inside a tile leave the effect
            // keys equal and do not restart loading.
            val startY = floor(centerTileY - 1.5).toInt() - 1
            val endY = ceil(centerTileY + 1.5).toInt() + 1

            // Reset the tiles whenever the visible range, zoom or map type changes
            LaunchedEffect(startX, endX, startY, endY, dynamicZoom.value, mapTypeState.value) {
                // Clearing first stops tiles from the old range, zoom or type being drawn at
                // positions computed for the new ones. When any key changes, Compose cancels the
                // running effect and runs this block again.
                tilesState.value = emptyMap()
                // The loader receives the tile map to write into, and it receives the state
                // holders for type and zoom rather than snapshots of their values.
                loadMiniMapTiles(context, startX, endX, startY, endY, tilesState, mapTypeState, dynamicZoom)
            }

            // The map area stacks tiles, marker and three overlays in one Box. Only the top
            // corners are rounded because the controls row sits below.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(heightDp)
                    .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                    .background(bgColor)
            ) {
                // Map Tiles Canvas
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val canvasW = size.width
                    val canvasH = size.height

                    // The coordinate's own fractional tile position is mapped to the canvas
                    // centre, so the marker drawn there sits on the coordinate.
                    val centerScreenX = canvasW / 2f
                    val centerScreenY = canvasH / 2f

                    // Every index in the range is visited, including margin tiles that may fall
                    // outside the canvas.
                    for (x in startX..endX) {
                        for (y in startY..endY) {
                            // A key with no bitmap, because it is still loading or was never
                            // loaded, is skipped and leaves the background visible.
                            val bitmap = tilesState.value["$x,$y"]
                            
                            // Top-left corner of the tile in pixels is its distance in tiles from
                            // the centre times the tile size. With centerTileX 131072.3 and 400 px
                            // tiles, tile 131072 starts 120 px left of centre and tile 131073
                            // starts 280 px right of it.
                            val screenX = centerScreenX + ((x - centerTileX) * tileSizePx).toFloat()
                            val screenY = centerScreenY + ((y - centerTileY) * tileSizePx).toFloat()

                            // Destination offset and size are rounded to whole pixels, and the
                            // whole bitmap is scaled into that square.
                            if (bitmap != null) {
                                drawImage(
                                    image = bitmap,
                                    dstOffset = androidx.compose.ui.unit.IntOffset(screenX.roundToInt(), screenY.roundToInt()),
                                    dstSize = androidx.compose.ui.unit.IntSize(tileSizePx.roundToInt(), tileSizePx.roundToInt())
                                )
                            }
                        }
                    }

                    // Draw Marker
                    val markerCenter = Offset(centerScreenX, centerScreenY)
                    // The marker is four concentric circles at the centre, from a faint 24 px halo
                    // down to a white 2.5 px dot. The radii are raw pixels, not dp, so the marker
                    // looks smaller on denser screens.
                    drawCircle(
                        color = Color(0x33EF4444),
                        radius = 24f,
                        center = markerCenter
                    )
                    drawCircle(
                        color = Color(0x66EF4444),
                        radius = 14f,
                        center = markerCenter
                    )
                    drawCircle(
                        color = Color(0xFFEF4444),
                        radius = 6f,
                        center = markerCenter
                    )
                    drawCircle(
                        color = Color.White,
                        radius = 2.5f,
                        center = markerCenter
                    )
                }

                // Compass Badge
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.Black.copy(alpha = 0.7f))
                        .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Navigation,
                            contentDescription = "Compass Heading",
                            modifier = Modifier.size(12.dp),
                            tint = Color(0xFFFBBF24)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // heading.toInt() truncates toward zero, so 359.9 shows as 359. The
                        // direction label is shown exactly as passed.
                        Text(
                            text = "${heading.toInt()}° $directionLabel",
                            color = Color.White,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Open in external maps button
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(SkyBluePrimary.copy(alpha = 0.9f))
                        .clickable {
                            // A geo URI with a q query places a labelled pin at the coordinate.
                            // The label is URL-encoded so commas, spaces or parentheses in the
                            // address do not break the URI, and a blank address falls back to a
                            // fixed label.
                            val geoUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(if (address.isBlank()) "GPS Photo Location" else address)})")
                            val intent = Intent(Intent.ACTION_VIEW, geoUri)
                            // If no installed app handles geo URIs, startActivity throws
                            // ActivityNotFoundException and a short toast is shown instead.
                            try {
                                context.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(context, "No maps app found", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .padding(horizontal = 9.dp, vertical = 5.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = "Open Maps",
                            color = Color.White,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Bottom coordinate bar
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                            )
                        )
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    // Coordinates sit on the left and the current zoom on the right, over a
                    // gradient that darkens toward the bottom so the text stands out over any
                    // tile.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Locale.US forces a dot as the decimal separator whatever the device
                        // locale. Five decimals resolve to about a metre of latitude.
                        Text(
                            text = String.format(Locale.US, "%.5f°, %.5f°", latitude, longitude),
                            color = Color(0xFF38BDF8),
                            fontSize = 10.5.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Medium
                        )
                        // Shows dynamicZoom, so it follows the zoom buttons rather than the zoom
                        // argument.
                        Text(
                            text = "Zoom ${dynamicZoom.value}",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 10.sp
                        )
                    }
                }
            }

            // Map type selector and zoom buttons
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                // Width thresholds for the controls row: under 290 dp the padding, icons and text
                // shrink, and under 245 dp the satellite label shortens further. Every
                // super-narrow width is also very narrow.
                val isVeryNarrow = maxWidth < 290.dp
                val isSuperNarrow = maxWidth < 245.dp

                // The switcher takes all the width left over by the zoom buttons through its
                // weight.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (isVeryNarrow) 6.dp else 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(if (isVeryNarrow) 6.dp else 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Switcher Bar
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isVeryNarrow) 30.dp else 34.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = SlateSurfaceVariant,
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF334155))
                    ) {
                        // Three buttons of weight 1 split the switcher equally, and the active one
                        // is filled with SkyBluePrimary.
                        Row(
                            modifier = Modifier.fillMaxSize().padding(2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Street map button
                            val isStreetActive = mapTypeState.value == MapTileType.STANDARD
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(
                                        if (isStreetActive) SkyBluePrimary else Color.Transparent
                                    )
                                    .clickable {
                                        // Local state changes first, so the view switches at once
                                        // and the tile effect restarts for the new type. The
                                        // callback is only notified and may be null.
                                        mapTypeState.value = MapTileType.STANDARD
                                        onTypeChange?.invoke(MapTileType.STANDARD)
                                    }
                                    .padding(horizontal = 2.dp)
                                    .testTag("map_toggle_street"),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.Map,
                                        contentDescription = "Street View",
                                        modifier = Modifier.size(if (isVeryNarrow) 11.dp else 13.dp),
                                        tint = if (isStreetActive) Color.White else Color(0xFF94A3B8)
                                    )
                                    Spacer(modifier = Modifier.width(3.dp))
                                    Text(
                                        "Street",
                                        color = if (isStreetActive) Color.White else Color(0xFF94A3B8),
                                        fontSize = if (isVeryNarrow) 9.5.sp else 11.sp,
                                        fontWeight = if (isStreetActive) FontWeight.Bold else FontWeight.Normal,
                                        maxLines = 1
                                    )
                                }
                            }

                            // Satellite map button
                            val isSatActive = mapTypeState.value == MapTileType.SATELLITE
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(
                                        if (isSatActive) SkyBluePrimary else Color.Transparent
                                    )
                                    .clickable {
                                        // Same pattern as the street button: local state first,
                                        // then the optional callback.
                                        mapTypeState.value = MapTileType.SATELLITE
                                        onTypeChange?.invoke(MapTileType.SATELLITE)
                                    }
                                    .padding(horizontal = 2.dp)
                                    .testTag("map_toggle_satellite"),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.SatelliteAlt,
                                        contentDescription = "Satellite HD View",
                                        modifier = Modifier.size(if (isVeryNarrow) 11.dp else 13.dp),
                                        tint = if (isSatActive) Color(0xFF38BDF8) else Color(0xFF94A3B8)
                                    )
                                    Spacer(modifier = Modifier.width(3.dp))
                                    Text(
                                        text = when {
                                            // The when checks the narrowest case first. Any width
                                            // under 245 dp is also under 290 dp, so the reverse
                                            // order would make "Sat" unreachable.
                                            isSuperNarrow -> "Sat"
                                            isVeryNarrow -> "Satellite"
                                            else -> "Satellite HD"
                                        },
                                        color = if (isSatActive) Color.White else Color(0xFF94A3B8),
                                        fontSize = if (isVeryNarrow) 9.5.sp else 11.sp,
                                        fontWeight = if (isSatActive) FontWeight.Bold else FontWeight.Normal,
                                        maxLines = 1
                                    )
                                }
                            }

                            // Topo map button
                            val isTopoActive = mapTypeState.value == MapTileType.TERRAIN
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(
                                        if (isTopoActive) SkyBluePrimary else Color.Transparent
                                    )
                                    .clickable {
                                        // Same pattern as the other two buttons, for the terrain
                                        // type.
                                        mapTypeState.value = MapTileType.TERRAIN
                                        onTypeChange?.invoke(MapTileType.TERRAIN)
                                    }
                                    .padding(horizontal = 2.dp)
                                    .testTag("map_toggle_terrain"),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.Layers,
                                        contentDescription = "Terrain View",
                                        modifier = Modifier.size(if (isVeryNarrow) 11.dp else 13.dp),
                                        tint = if (isTopoActive) Color.White else Color(0xFF94A3B8)
                                    )
                                    Spacer(modifier = Modifier.width(3.dp))
                                    Text(
                                        "Topo",
                                        color = if (isTopoActive) Color.White else Color(0xFF94A3B8),
                                        fontSize = if (isVeryNarrow) 9.5.sp else 11.sp,
                                        fontWeight = if (isTopoActive) FontWeight.Bold else FontWeight.Normal,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }

                    // Zoom buttons
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Zoom Out Button
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(SlateSurfaceVariant)
                                .border(1.dp, Color(0xFF334155), CircleShape)
                                .clickable {
                                    // Stops at 7, the lower bound of the initial clamp. Each step
                                    // down halves n, which moves the centre tile and the tile
                                    // range and so restarts the tile effect.
                                    if (dynamicZoom.value > 7) dynamicZoom.value--
                                }
                                .testTag("zoom_out_button"),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Remove,
                                contentDescription = "Zoom Out",
                                modifier = Modifier.size(10.dp),
                                tint = Color.White
                            )
                        }

                        // Zoom In Button
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(SlateSurfaceVariant)
                                .border(1.dp, Color(0xFF334155), CircleShape)
                                .clickable {
                                    // Stops at 20, matching the clamp, so 1 shl zoom stays at most
                                    // 2^20 and n fits in an Int before widening.
                                    if (dynamicZoom.value < 20) dynamicZoom.value++
                                }
                                .testTag("zoom_in_button"),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Add,
                                contentDescription = "Zoom In",
                                modifier = Modifier.size(10.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}
