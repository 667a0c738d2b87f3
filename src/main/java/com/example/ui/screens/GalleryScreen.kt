/*
 * Builds the gallery from the view model's photo list, photo count and search query, all collected
 * as lifecycle-aware state, plus local flags for grid or list, map overview and the export menu.
 * Every mode renders inside one three-column LazyVerticalGrid. The map overview puts a full-width
 * map item keyed "map" ahead of the photo rows, while the normal mode gives each photo one cell or
 * a whole line. The export actions pass the collected list to MetadataExporter, then hand the text
 * to shareExportFile, which writes it under the cache directory and opens the share chooser.
 * format4 is the coordinate formatter the card content also uses.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.model.GeoPhoto
import com.example.service.MetadataExporter
import com.example.ui.GpsCameraViewModel
import com.example.ui.components.InteractiveMiniMapView
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Saved photos, newest first, as a grid or list, or as a map overview where a tapped photo is
 * shown on the map. The listed photos can be exported as CSV, GPX or KML.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    viewModel: GpsCameraViewModel,
    onSelectPhoto: (GeoPhoto) -> Unit,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // photos drives both the grid and the exports, so an export holds the same list the grid is
    // rendering when the menu item is tapped.
    val photos by viewModel.savedPhotos.collectAsStateWithLifecycle()
    val photoCount by viewModel.photoCount.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()

    // These view choices are held with remember, not rememberSaveable, so they go back to their
    // defaults when the composition is recreated, for example after the activity is recreated.
    var isGridView by remember { mutableStateOf(true) }
    var showMapOverview by remember { mutableStateOf(false) }
    var showExportMenu by remember { mutableStateOf(false) }
    // This is kept as a MutableState object rather than a delegated var because the state holder
    // itself is passed to GalleryMapOverviewItemContent below. Because it lives at screen level,
    // the selection survives turning the map overview off and on again.
    val selectedMapPhoto = remember { mutableStateOf<GeoPhoto?>(null) }
    val gridState = rememberLazyGridState()
    // animateScrollToItem is a suspend function, so the tap handler needs this composition-bound
    // scope. Its jobs are cancelled when GalleryScreen leaves the composition.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Column {
                    Text(text = "GPS Photo Gallery", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(text = "$photoCount photos", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
            },
            actions = {
                IconButton(onClick = { showMapOverview = !showMapOverview }) {
                    Icon(Icons.Default.Map, "Map Overview")
                }
                IconButton(onClick = { isGridView = !isGridView }) {
                    // The icon shows the layout a tap switches to, not the current one.
                    if (isGridView) {
                        Icon(Icons.AutoMirrored.Filled.ViewList, "List View")
                    } else {
                        Icon(Icons.Default.GridView, "Grid View")
                    }
                }
                Box {
                    // The Box gives DropdownMenu an anchor, so the menu opens next to the export
                    // button.
                    IconButton(onClick = { showExportMenu = true }) {
                        Icon(Icons.Default.FileDownload, "Export Photos", tint = MaterialTheme.colorScheme.primary)
                    }
                    DropdownMenu(expanded = showExportMenu, onDismissRequest = { showExportMenu = false }) {
                        // Each export closes the menu first, then builds the text and writes the
                        // file synchronously inside the click handler. An empty photo list is
                        // still passed to the generator.
                        DropdownMenuItem(
                            text = { Text("Export CSV") },
                            onClick = {
                                showExportMenu = false
                                shareExportFile(context, "gps_photos.csv", "text/csv", MetadataExporter.generateCsv(photos))
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Export GPX") },
                            onClick = {
                                showExportMenu = false
                                shareExportFile(context, "gps_photos.gpx", "application/gpx+xml", MetadataExporter.generateGpx(photos))
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Export KML") },
                            onClick = {
                                showExportMenu = false
                                shareExportFile(context, "gps_photos.kml", "application/vnd.google-earth.kml+xml", MetadataExporter.generateKml(photos))
                            }
                        )
                    }
                }
            },
            // MainActivity's Scaffold already pads its content for the system bars.
            windowInsets = WindowInsets(0, 0, 0, 0)
        )

        // The field shows the view model's query, so each keystroke goes through updateSearchQuery
        // before the new text appears on screen.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { viewModel.updateSearchQuery(it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            placeholder = { Text("Search address, city or note") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true
        )

        // Three columns; list rows and map overview entries span the whole line.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // In this branch every entry spans the full line, so the three columns act as a single
            // list.
            if (showMapOverview) {
                // Until a photo is tapped the map shows the newest one.
                val mapPhoto = selectedMapPhoto.value ?: photos.firstOrNull()
                // With no photos there is no map item and there are no rows, leaving only the
                // search field.
                if (mapPhoto != null) {
                    // The fixed key "map" keeps the map item's identity stable while the photo
                    // items, keyed by id, shift below it.
                    item(key = "map", span = { GridItemSpan(maxLineSpan) }) {
                        InteractiveMiniMapView(
                            latitude = mapPhoto.latitude,
                            longitude = mapPhoto.longitude,
                            heading = mapPhoto.azimuthDegrees,
                            directionLabel = mapPhoto.headingCardinal,
                            address = mapPhoto.address
                        )
                    }
                }
                // A tap selects the photo; scrolling back to the map item brings it into view.
                val mapContent = GalleryMapOverviewItemContent(
                    photos,
                    { scope.launch { gridState.animateScrollToItem(0) } },
                    selectedMapPhoto
                )
                // The key lookup casts each item to GeoPhoto, so photos must hold only GeoPhoto
                // values. Their ids must also be unique, because LazyVerticalGrid rejects
                // duplicate keys.
                items(
                    photos.size,
                    GridItemKeyLookup({ (it as GeoPhoto).id }, photos),
                    GalleryMapOverviewItemSpan({ GridItemSpan(maxLineSpan) }, photos),
                    GalleryMapOverviewItemContentType(GridItemNullKey, photos)
                ) { with(mapContent) { invoke(it) } }
            } else {
                // The span is 1 of 3 columns in grid mode and maxLineSpan in list mode. For
                // example, ten photos give four rows (3+3+3+1) as a grid and ten rows as a list.
                val gridContent = GalleryScreenItemContent(photos, isGridView, onSelectPhoto)
                items(
                    photos.size,
                    GalleryScreenItemKey({ it.id }, photos),
                    GalleryScreenItemSpan({ GridItemSpan(if (isGridView) 1 else maxLineSpan) }, photos),
                    GalleryScreenItemContentType(GalleryScreenNullKey, photos)
                ) { with(gridContent) { invoke(it) } }
            }
        }
    }
}

/**
 * 4-decimal coordinate text, e.g. 48.8584. Locale.US keeps the dot whatever the device locale.
 */
fun format4(value: Double): String = String.format(Locale.US, "%.4f", value)

/**
 * Writes an export into cacheDir/exports and offers it through the share chooser, with the same
 * FileProvider authority MetadataExporter.sharePhoto uses. Shared by the gallery and detail
 * screens.
 */
internal fun shareExportFile(context: Context, fileName: String, mimeType: String, content: String) {
    // Every export goes to the same exports folder. The result of mkdirs is ignored, so a folder
    // that already exists is fine.
    val exportDir = File(context.cacheDir, "exports")
    exportDir.mkdirs()
    val file = File(exportDir, fileName)
    // writeText encodes as UTF-8 and overwrites a file with the same name, so exporting the same
    // format again replaces the earlier file.
    file.writeText(content)
    // getUriForFile throws IllegalArgumentException unless the provider registered under this
    // authority has a path that covers cacheDir/exports.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the receiving app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser title includes the file name, for example "Export gps_photos.csv".
    context.startActivity(Intent.createChooser(shareIntent, "Export $fileName"))
}
