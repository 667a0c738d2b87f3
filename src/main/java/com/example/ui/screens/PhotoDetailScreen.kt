/*
 * Renders a single GeoPhoto's detail view as a column: a top bar, a row of three action buttons,
 * two tabs and a scrolling body. Three dialogs sit outside that column and appear when their flags
 * are set. Four remembered booleans and a tab index make up the screen-level state. Each button
 * either flips a flag or calls out: to MetadataExporter for sharing and exports, to
 * shareExportFile for per-photo JSON or text files, to openInMaps for a geo: intent, or to the
 * view model to delete the photo or change its note. The full-screen dialog repeats the three
 * action buttons and hands off to the note dialog.
 */
package com.example.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.model.GeoPhoto
import com.example.service.MetadataExporter
import com.example.ui.GpsCameraViewModel
import com.example.ui.components.MetadataInspectorCard
import java.io.File

/**
 * One saved photo: the stamped image and its metadata on two tabs, with share, export, open in a
 * maps app, note editing and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoDetailScreen(
    photo: GeoPhoto,
    viewModel: GpsCameraViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // 0 is the photo tab and 1 is the metadata tab. Any other value would show the metadata, since
    // the body only tests for 0.
    var selectedTab by remember { mutableIntStateOf(0) }
    var showExportMenu by remember { mutableStateOf(false) }
    var showFullPhoto by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showNoteDialog by remember { mutableStateOf(false) }

    // One padding value is shared by all six action buttons, here and in the full-screen dialog,
    // so both button rows look alike.
    val buttonPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)

    Column(modifier = Modifier.fillMaxSize()) {
        // The title uses the same fallback as the gallery card: a blank address shows "city,
        // country", for example "Paris, France".
        TopAppBar(
            title = {
                Text(
                    text = if (photo.address.isBlank()) "${photo.city}, ${photo.country}" else photo.address,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            navigationIcon = { IconButton(onClick = onNavigateBack, content = PhotoDetailScreenLambdas.backIcon) },
            actions = {
                Box {
                    // The export button and its menu share a Box, so the dropdown anchors to this
                    // button.
                    IconButton(onClick = { showExportMenu = true }, content = PhotoDetailScreenLambdas.exportMetadataIcon)
                    DropdownMenu(expanded = showExportMenu, onDismissRequest = { showExportMenu = false }) {
                        // File names carry photo.id, so exports of different photos do not
                        // overwrite each other. Exporting the same photo again replaces its
                        // earlier file in the cache exports folder.
                        DropdownMenuItem(
                            text = { Text("Export JSON") },
                            onClick = {
                                showExportMenu = false
                                shareExportFile(context, "gps_photo_${photo.id}.json", "application/json", MetadataExporter.generateJson(photo))
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Export Text Summary") },
                            onClick = {
                                showExportMenu = false
                                shareExportFile(context, "gps_photo_${photo.id}.txt", "text/plain", MetadataExporter.generateTextSummary(photo))
                            }
                        )
                    }
                }
                IconButton(onClick = { MetadataExporter.sharePhoto(context, photo) }, content = PhotoDetailScreenLambdas.shareIcon)
                IconButton(onClick = { showDeleteDialog = true }, content = PhotoDetailScreenLambdas.deleteIcon)
            },
            // MainActivity's Scaffold already pads its content for the system bars.
            windowInsets = WindowInsets(0, 0, 0, 0)
        )

        // weight(1f) on each button splits the row into three equal widths after the 8dp gaps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This performs the same action as the first button in the full-screen dialog, so the
            // photo can be exported from either place.
            OutlinedButton(
                onClick = { MetadataExporter.exportJpegToGallery(context, photo) },
                modifier = Modifier.weight(1f),
                contentPadding = buttonPadding,
                content = PhotoDetailScreenLambdas.exportButtonContent
            )
            OutlinedButton(
                onClick = { openInMaps(context, photo) },
                modifier = Modifier.weight(1f),
                contentPadding = buttonPadding,
                content = PhotoDetailScreenLambdas.openMapButtonContent
            )
            OutlinedButton(
                onClick = { showNoteDialog = true },
                modifier = Modifier.weight(1f),
                contentPadding = buttonPadding,
                content = PhotoDetailScreenLambdas.editNoteButtonContent
            )
        }

        // The tab row only updates selectedTab; the body below picks its content from that index.
        TabRow(selectedTabIndex = selectedTab) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = PhotoDetailScreenLambdas.photoViewText)
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = PhotoDetailScreenLambdas.metadataDetailsText)
        }

        // verticalScroll comes before padding, so the 12dp padding scrolls with the content
        // instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
        ) {
            // The image loads the full file, not the thumbnail the gallery card prefers. FillWidth
            // scales it to the column width, and its height follows the aspect ratio.
            if (selectedTab == 0) {
                // A tap opens the photo full screen.
                AsyncImage(
                    model = File(photo.filePath),
                    contentDescription = "Stamped photo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { showFullPhoto = true },
                    contentScale = ContentScale.FillWidth
                )
            } else {
                // On the metadata tab, the whole GeoPhoto goes to MetadataInspectorCard.
                MetadataInspectorCard(photo)
            }
        }
    }

    // usePlatformDefaultWidth = false lets the dialog span the full screen width. A back press
    // reaches onDismissRequest, which clears the flag.
    if (showFullPhoto) {
        Dialog(
            onDismissRequest = { showFullPhoto = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .padding(12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) gives the image all the height the button row leaves, and Fit shows
                // the whole photo without cropping.
                AsyncImage(
                    model = File(photo.filePath),
                    contentDescription = "Stamped photo full screen",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentScale = ContentScale.Fit
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = { MetadataExporter.exportJpegToGallery(context, photo) },
                        modifier = Modifier.weight(1f),
                        contentPadding = buttonPadding,
                        content = PhotoDetailScreenLambdas.exportButtonContentInDialog
                    )
                    Button(
                        onClick = { openInMaps(context, photo) },
                        modifier = Modifier.weight(1f),
                        contentPadding = buttonPadding,
                        content = PhotoDetailScreenLambdas.openMapButtonContentInDialog
                    )
                    // This closes the full-screen dialog before opening the note dialog, so the
                    // two are not stacked on top of each other.
                    Button(
                        onClick = {
                            showFullPhoto = false
                            showNoteDialog = true
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = buttonPadding,
                        content = PhotoDetailScreenLambdas.editNoteButtonContentInDialog
                    )
                }
            }
        }
    }

    // The order matters: the flag is cleared and the deletion requested before onNavigateBack
    // leaves this screen. Cancel or any other dismissal only clears the flag and keeps the photo.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = PhotoDetailScreenLambdas.deleteStampedPhotoTitle,
            text = PhotoDetailScreenLambdas.permanentRemoveMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        viewModel.deletePhoto(photo)
                        onNavigateBack()
                    },
                    content = PhotoDetailScreenLambdas.deleteButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }, content = PhotoDetailScreenLambdas.cancelButtonText)
            }
        )
    }

    // note is remembered inside this if, so its state is dropped whenever the dialog closes. A
    // reopened dialog therefore starts again from photo.customNote, and Cancel discards any edit.
    if (showNoteDialog) {
        // Starts from the stored note each time the dialog opens.
        var note by remember { mutableStateOf(photo.customNote) }
        AlertDialog(
            onDismissRequest = { showNoteDialog = false },
            title = PhotoDetailScreenLambdas.editSurveyNoteText,
            text = {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = PhotoDetailScreenLambdas.customNotePlaceholder
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updatePhotoNote(photo.id, note)
                        showNoteDialog = false
                    },
                    content = PhotoDetailScreenLambdas.saveButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showNoteDialog = false }, content = PhotoDetailScreenLambdas.noteCancelButtonText)
            }
        )
    }
}

/**
 * Same geo: form as InteractiveMiniMapView's "Open Maps": the coordinates, then the address as the
 * pin label, or a fixed name when it is blank.
 */
private fun openInMaps(context: Context, photo: GeoPhoto) {
    // Uri.encode percent-encodes the label, so spaces, & or ? in an address cannot break the
    // query.
    val label = Uri.encode(if (photo.address.isBlank()) "GPS Photo Location" else photo.address)
    // Double string templates always use a dot, whatever the locale. For example, 48.8584 and
    // 2.2945 give geo:48.8584,2.2945?q=48.8584,2.2945(label).
    val geoUri = Uri.parse("geo:${photo.latitude},${photo.longitude}?q=${photo.latitude},${photo.longitude}($label)")
    try {
        // startActivity throws ActivityNotFoundException when no installed app handles geo: URIs.
        // The catch turns that into a short toast instead.
        context.startActivity(Intent(Intent.ACTION_VIEW, geoUri))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No maps app found", Toast.LENGTH_SHORT).show()
    }
}
