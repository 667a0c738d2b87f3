/*
 * Renders the first-run gate by filling LicenseLockoutLayout with a fixed message and a content
 * slot driven by two caller-owned inputs, isSynchronizing and syncError. During a sync the primary
 * button is disabled and shows a spinner in place of its icon. The error text appears above the
 * buttons only while syncError is non-null. Both actions are callbacks, so the caller must flip
 * isSynchronizing and set or clear syncError to move the screen between idle, connecting and
 * failed.
 */
package com.example.ui.screens.license

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen gate shown while the trial has never been started on this device: the first trial
 * check must reach the license server once. A key can be entered instead.
 */
@Composable
fun InitialHandshakeScreen(
    deviceId: String,
    deviceModel: String,
    isSynchronizing: Boolean,
    syncError: String?,
    onSyncOnline: () -> Unit,
    onEnterKey: () -> Unit,
    modifier: Modifier = Modifier
) {
    LicenseLockoutLayout(
        icon = Icons.Default.CloudSync,
        accentColor = Color(0xFF38BDF8),
        title = "Internet Connection Required",
        deviceId = deviceId,
        deviceModel = deviceModel,
        modifier = modifier,
        message = {
            Text(
                text = "One-time internet connection required to start your 7-day free trial.",
                fontSize = 14.sp,
                color = Color(0xFF94A3B8),
                textAlign = TextAlign.Center
            )
        }
    ) {
        // A null syncError means there is nothing to report, so neither the text nor its 12 dp gap
        // is composed; an empty string would still add the gap and a blank line.
        if (syncError != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = syncError, color = Color(0xFFEF4444), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(modifier = Modifier.height(20.dp))

        // The button is disabled while isSynchronizing is true, so a second tap cannot call
        // onSyncOnline again during one attempt; it becomes tappable again once the caller clears
        // the flag.
        Button(
            onClick = onSyncOnline,
            enabled = !isSynchronizing,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            // The label follows the same flag. A running sync shows an 18 dp spinner with
            // "Connecting...", and otherwise the cloud icon shows with the start-trial text.
            if (isSynchronizing) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Connecting...", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            } else {
                Icon(Icons.Default.CloudSync, null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text("Sync Online & Start Trial", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The key button is not tied to isSynchronizing, so onEnterKey can fire even while a sync
        // attempt is still running.
        OutlinedButton(
            onClick = onEnterKey,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Icon(Icons.Default.Key, null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Enter License Key", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
