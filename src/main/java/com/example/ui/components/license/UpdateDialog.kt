/*
 * Shows an update notice built from an UpdateInfo: the app name and version, then the size, the
 * change notes and the requirements when they have text. Download starts an ACTION_VIEW intent for
 * downloadUrl through the composition's context, so whatever app handles that URI opens it. Later,
 * back and an outside tap all call onDismiss. Download does not, so after it the dialog stays.
 */
package com.example.ui.components.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.UpdateInfo

/**
 * Announces a newer release. Download opens the release's page outside the app; the dialog stays
 * until the user dismisses it.
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit
) {
    // The context is read during composition so that the button's click lambda can start the
    // activity later.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Default.SystemUpdate, null, tint = Color(0xFF38BDF8))
        },
        title = {
            Text("Update Available", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The heading always shows, for example "MyApp v2.1.0" for appName "MyApp" and
                // latestVersion "2.1.0". The "v" is added here, so latestVersion is expected
                // without one.
                Text(
                    text = "${updateInfo.appName} v${updateInfo.latestVersion}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // The server may leave any of these fields empty; empty ones are not shown.
                if (updateInfo.fileSize.isNotBlank()) {
                    Text("Size: ${updateInfo.fileSize}", fontSize = 13.sp, color = Color(0xFF94A3B8))
                }
                // isNotBlank also hides a value made only of whitespace. The "What's new" label
                // and the notes show or hide together.
                if (updateInfo.features.isNotBlank()) {
                    Text("What's new", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    Text(updateInfo.features, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (updateInfo.minRequirements.isNotBlank()) {
                    Text("Requirements: ${updateInfo.minRequirements}", fontSize = 12.sp, color = Color(0xFF94A3B8))
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl)))
                }
            ) {
                // The icon and the label sit side by side in the button's row with a 6 dp gap.
                Icon(Icons.Default.Download, null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("Download", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Later calls the same onDismiss as a back press or an outside tap.
                Text("Later")
            }
        }
    )
}
