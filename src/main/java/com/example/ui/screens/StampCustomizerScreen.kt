package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SystemUpdate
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
 * Each top-level val is created once, so every use passes the same lambda instance instead of a
 * new one per recomposition.
 */
private val SettingsTitle = @Composable {
    Text(text = "Settings & Stamp Format", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

private val BackIcon = @Composable {
    Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

private val WatermarkLabel = @Composable {
    Text(text = "Watermark / Project Name")
}

private val WatermarkPlaceholder = @Composable {
    Text(text = "e.g. Site Survey #42")
}

private val CopyDeviceIdIcon = @Composable {
    Icon(androidx.compose.material.icons.Icons.Default.ContentCopy, "Copy Device ID", modifier = Modifier.size(18.dp), tint = Color(0xFF38BDF8))
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons; the plain lambdas above fit
 * title, label, placeholder and icon slots.
 */
private val UnbindButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Unbind / Deactivate This Device", fontSize = 13.sp)
}

/**
 * The icon has a null content description because the text beside it already names the action for
 * screen readers.
 */
private val ActivateKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.Key, null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Activate Key", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

private val BuyLicenseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.ShoppingCart, null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Buy License", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * Icon tint and text colour share one value and should change together.
 */
private val CheckUpdatesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.SystemUpdate, null, modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Check for Updates (v1.0.1)", color = Color(0xFF38BDF8), fontSize = 12.sp)
}

private val PortalButtonContent: @Composable RowScope.() -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.OpenInNew, null, modifier = Modifier.size(14.dp), tint = Color(0xFF94A3B8))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Portal", color = Color(0xFF94A3B8), fontSize = 12.sp)
}

private val UnbindDeviceTitle = @Composable {
    Text("Unbind Device?")
}

private val UnbindDeviceMessage = @Composable {
    Text("Are you sure you want to deactivate this device from your license? This device will return to unactivated state.")
}

/**
 * Red marks the destructive choice in the unbind dialog, set apart from the plain Cancel.
 */
private val DeactivateButtonText: @Composable RowScope.() -> Unit = {
    Text("Deactivate", color = Color.Red, fontWeight = FontWeight.Bold)
}

private val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
