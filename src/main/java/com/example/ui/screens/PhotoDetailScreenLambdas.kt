/*
 * Holds fixed composable pieces for a photo detail screen. These are icons for back, export, share
 * and delete actions, label rows for export, map and note buttons, and texts for titles, a delete
 * confirmation and a note editor. Each entry is a val on an object, so its lambda is built once,
 * when the object is first used, and the same reference is handed out after that. Entries with a
 * RowScope receiver match the content slot of Material3 buttons, and the plain ones fit icon,
 * title and text slots. No entry holds state or takes arguments.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stable, cached lambda references for [PhotoDetailScreen].
 */
internal object PhotoDetailScreenLambdas {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Reads the theme's primary color each time it composes, so the tint follows whichever
     * MaterialTheme wraps the call site, unlike the fixed color on the delete icon.
     */
    val exportMetadataIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = "Export Metadata",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Share Photo")
    }

    /**
     * Uses a hard-coded color instead of a theme color, so it does not change with the color
     * scheme; deleteButtonText repeats the same value, so both must be edited together to stay
     * matched.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Delete Photo",
            tint = Color(0xFFEF4444)
        )
    }

    /**
     * The icon has a null content description because the text beside it already names the action,
     * so accessibility services announce the label once; maxLines = 1 stops the label from
     * wrapping inside a narrow button.
     */
    val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Export", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    val openMapButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Map,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Open Map", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    val editNoteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Edit Note", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    val photoViewText: @Composable () -> Unit = { Text("Photo View") }

    val metadataDetailsText: @Composable () -> Unit = { Text("Metadata Details") }

    /**
     * Builds the same icon, spacer and label as exportButtonContent but through a separate
     * reference, so changing one leaves the other untouched; the map and note variants below pair
     * up with their counterparts the same way.
     */
    val exportButtonContentInDialog: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Export", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    val openMapButtonContentInDialog: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Map,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Open Map", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    val editNoteButtonContentInDialog: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Edit Note", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    val deleteStampedPhotoTitle: @Composable () -> Unit = { Text("Delete Stamped Photo?") }

    val permanentRemoveMessage: @Composable () -> Unit = {
        Text("This will permanently remove this GPS photo and its stored metadata.")
    }

    /**
     * The RowScope receiver lets this go straight into a button's content slot, and it carries the
     * same fixed color as the delete icon.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val editSurveyNoteText: @Composable () -> Unit = {
        Text("Edit Survey Note / Watermark")
    }

    val customNotePlaceholder: @Composable () -> Unit = {
        Text("Enter custom note or project tag...")
    }

    val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

    /**
     * Draws the same "Cancel" text as cancelButtonText through its own reference, so the two
     * buttons can be relabeled independently.
     */
    val noteCancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
