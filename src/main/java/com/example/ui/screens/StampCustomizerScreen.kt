/*
 * Builds the settings screen where the stamp options, the camera option and the license are viewed
 * and changed. Four ViewModel flows (stamp config, live metadata, license state and license
 * details) are collected as state. Each stamp control reads the current config and, on change,
 * calls updateStampConfig with a copy that differs in one field, so the controls and preview
 * recompose from the flow's next value rather than from local state. ChipRow and SwitchRow are the
 * shared building blocks for enum and boolean settings. The license section derives a status line
 * from the license state, and one local flag drives a confirm dialog before deactivateLicense.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.license.LicenseConfig
import com.example.license.LicenseState
import com.example.model.AltitudeUnit
import com.example.model.BackgroundStyle
import com.example.model.CoordFormat
import com.example.model.DateFormatPattern
import com.example.model.MapTileType
import com.example.model.StampPosition
import com.example.model.StampScale
import com.example.model.StampTemplate
import com.example.model.StampTextColor
import com.example.model.TempUnit
import com.example.model.TimeFormatPattern
import com.example.ui.GpsCameraViewModel
import com.example.ui.components.LiveStampOverlay
import com.example.ui.theme.SlateSurfaceVariant
import kotlin.math.roundToInt

/**
 * Fixed slot contents with no parameters are kept as top-level composable lambdas and passed by
 * reference into the screen's title, icon, label and content slots.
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
 * Typed with a RowScope receiver because Button, OutlinedButton and TextButton take their content
 * as a RowScope extension, so a plain composable lambda would not type-check in those slots.
 */
private val UnbindButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Unbind / Deactivate This Device", fontSize = 13.sp)
}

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

private val DeactivateButtonText: @Composable RowScope.() -> Unit = {
    Text("Deactivate", color = Color.Red, fontWeight = FontWeight.Bold)
}

private val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Settings: every stamp option the overlay, the stamper and the camera read, with a live preview,
 * and the licence section. Each change is saved at once through the ViewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StampCustomizerScreen(
    viewModel: GpsCameraViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values keep their last emission while the screen is in the background.
    val config by viewModel.stampConfig.collectAsStateWithLifecycle()
    val metadata by viewModel.liveMetadata.collectAsStateWithLifecycle()
    val licenseState by viewModel.licenseState.collectAsStateWithLifecycle()
    val licenseDetails by viewModel.licenseDetails.collectAsStateWithLifecycle()
    // Held with remember, not rememberSaveable, so a configuration change or leaving composition
    // resets it to false and the dialog closes.
    var showUnbindDialog by remember { mutableStateOf(false) }

    // Hands the URL to whichever app resolves ACTION_VIEW, starting it from the composition's
    // LocalContext.
    fun openInBrowser(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = SettingsTitle,
            navigationIcon = { IconButton(onClick = onNavigateBack, content = BackIcon) },
            // MainActivity's Scaffold already pads its content for the system bars.
            windowInsets = WindowInsets(0, 0, 0, 0)
        )

        // fillMaxSize sizes the scroll viewport to the space left below the app bar,
        // verticalScroll lets the content inside be taller than that, and the padding applies
        // inside the scrolled content, so only this column moves while the bar stays put.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SectionTitle("Live Preview")
            // A dark slate stands in for the photo behind the stamp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(SlateSurfaceVariant)
                    .padding(10.dp)
            ) {
                // Gets the same config and metadata that the controls below edit, so each change
                // shows here once the config flow emits the new copy.
                LiveStampOverlay(metadata = metadata, config = config, modifier = Modifier.fillMaxWidth())
            }

            SectionTitle("Stamp Layout")
            // The pattern used by every setting below: the lambda receives the chosen entry, and
            // config.copy keeps every other field as it was at the last recomposition.
            ChipRow("Template", StampTemplate.entries, config.template, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(template = it))
            }
            // Follows the selected template, since it reads config.template on each recomposition.
            Text(text = config.template.description, fontSize = 12.sp, color = Color(0xFF94A3B8))
            ChipRow("Position", StampPosition.entries, config.position, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(position = it))
            }
            SwitchRow("Mini-Map Thumbnail", config.showMapThumbnail) {
                viewModel.updateStampConfig(config.copy(showMapThumbnail = it))
            }
            // Map Type chips show only while the thumbnail switch is on; hiding them does not
            // touch config.mapType, so switching back on brings back the earlier choice.
            if (config.showMapThumbnail) {
                // This when is the label function's result, so it must cover every MapTileType
                // entry; a new entry will not compile until it gets a label here.
                ChipRow("Map Type", MapTileType.entries, config.mapType, {
                    when (it) {
                        MapTileType.STANDARD -> "Street"
                        MapTileType.SATELLITE -> "Satellite HD"
                        MapTileType.TERRAIN -> "Topo"
                    }
                }) {
                    viewModel.updateStampConfig(config.copy(mapType = it))
                }
            }

            SectionTitle("Stamp Content")
            SwitchRow("Coordinates", config.showCoordinates) { viewModel.updateStampConfig(config.copy(showCoordinates = it)) }
            SwitchRow("Address", config.showAddress) { viewModel.updateStampConfig(config.copy(showAddress = it)) }
            SwitchRow("Date & Time", config.showDateTime) { viewModel.updateStampConfig(config.copy(showDateTime = it)) }
            SwitchRow("Weather", config.showWeather) { viewModel.updateStampConfig(config.copy(showWeather = it)) }
            SwitchRow("Altitude", config.showAltitude) { viewModel.updateStampConfig(config.copy(showAltitude = it)) }
            SwitchRow("Compass Heading", config.showCompass) { viewModel.updateStampConfig(config.copy(showCompass = it)) }
            SwitchRow("GPS Accuracy", config.showAccuracy) { viewModel.updateStampConfig(config.copy(showAccuracy = it)) }
            SwitchRow("Custom Note", config.showCustomNote) { viewModel.updateStampConfig(config.copy(showCustomNote = it)) }
            // As with the map type, turning the note off leaves config.customNote unchanged, so
            // the text returns when the switch is turned back on.
            if (config.showCustomNote) {
                // The field shows config.customNote, so each keystroke goes through
                // updateStampConfig and appears only when the updated config is collected again.
                OutlinedTextField(
                    value = config.customNote,
                    onValueChange = { viewModel.updateStampConfig(config.copy(customNote = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = WatermarkLabel,
                    placeholder = WatermarkPlaceholder,
                    singleLine = true
                )
            }

            SectionTitle("Formats")
            ChipRow("Coordinate Format", CoordFormat.entries, config.coordFormat, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(coordFormat = it))
            }
            // Temperature and altitude chips are labelled by symbol, the other enum settings by
            // displayName.
            ChipRow("Temperature", TempUnit.entries, config.tempUnit, { it.symbol }) {
                viewModel.updateStampConfig(config.copy(tempUnit = it))
            }
            ChipRow("Altitude Unit", AltitudeUnit.entries, config.altitudeUnit, { it.symbol }) {
                viewModel.updateStampConfig(config.copy(altitudeUnit = it))
            }
            ChipRow("Date Format", DateFormatPattern.entries, config.dateFormat, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(dateFormat = it))
            }
            ChipRow("Time Format", TimeFormatPattern.entries, config.timeFormat, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(timeFormat = it))
            }

            SectionTitle("Appearance")
            ChipRow("Background", BackgroundStyle.entries, config.bgStyle, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(bgStyle = it))
            }
            ChipRow("Text Color", StampTextColor.entries, config.textColor, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(textColor = it))
            }
            ChipRow("Stamp Size", StampScale.entries, config.scale, { it.displayName }) {
                viewModel.updateStampConfig(config.copy(scale = it))
            }
            // The stored opacity is a fraction shown as a whole percent; for example 0.736 becomes
            // 73.6, which roundToInt turns into 74%.
            Text(
                text = "Background Opacity: ${(config.opacity * 100).roundToInt()}%",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF94A3B8)
            )
            // valueRange 0f..1f matches the fraction the percentage text expects; with no steps
            // set, dragging reports continuous values, and each one is sent as a new config.
            Slider(
                value = config.opacity,
                onValueChange = { viewModel.updateStampConfig(config.copy(opacity = it)) },
                valueRange = 0f..1f
            )

            SectionTitle("Camera")
            SwitchRow("Tap to Focus", config.touchToFocus) { viewModel.updateStampConfig(config.copy(touchToFocus = it)) }

            SectionTitle("License")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // licenseState is a delegated property and cannot be smart-cast, so it is bound to
                // state first; being an expression, this when must cover every LicenseState case,
                // and the resulting Pair is split into text and color.
                val (statusText, statusColor) = when (val state = licenseState) {
                    is LicenseState.Activated -> "Activated · ${state.tier}" to Color(0xFF4ADE80)
                    is LicenseState.TrialActive -> "Free Trial · ${state.daysLeft} days left" to Color(0xFFF59E0B)
                    is LicenseState.TrialExpired -> "Trial Expired" to Color(0xFFEF4444)
                    is LicenseState.HandshakeRequired -> "Online Handshake Required" to Color(0xFFF59E0B)
                    LicenseState.Checking -> "Checking License..." to Color(0xFF94A3B8)
                }
                Text(text = statusText, color = statusColor, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // Key, customer and expiry lines depend on licenseDetails.isActivated, not on the
                // state matched above.
                if (licenseDetails.isActivated) {
                    // orEmpty turns a null key into nothing after the label instead of the text
                    // null.
                    Text(text = "Key: ${licenseDetails.licenseKey.orEmpty()}", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    // isNullOrBlank hides the line both when no name is stored and when the name
                    // is only whitespace.
                    if (!licenseDetails.customerName.isNullOrBlank()) {
                        Text(text = "Licensed to: ${licenseDetails.customerName}", fontSize = 12.sp)
                    }
                    // expiresAt is inserted through string interpolation with no formatting
                    // applied here.
                    Text(text = "Expires: ${licenseDetails.expiresAt}", fontSize = 12.sp, color = Color(0xFF94A3B8))
                }
                // weight(1f) lets the ID column take the remaining width so the copy button stays
                // at the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "Device ID", fontSize = 11.sp, color = Color(0xFF94A3B8))
                        Text(text = licenseDetails.deviceId, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        Text(text = licenseDetails.deviceModel, fontSize = 11.sp, color = Color(0xFF94A3B8))
                    }
                    // Copies only the device ID, as plain text with no styling; nothing on screen
                    // confirms the copy.
                    IconButton(
                        onClick = { clipboardManager.setText(AnnotatedString(licenseDetails.deviceId)) },
                        content = CopyDeviceIdIcon
                    )
                }
                // Uses the same flag as above: an activated device sees only the unbind button,
                // any other sees activate and buy.
                if (licenseDetails.isActivated) {
                    // Only raises the local flag; deactivation waits for the dialog's confirm
                    // button.
                    OutlinedButton(
                        onClick = { showUnbindDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444)),
                        content = UnbindButtonText
                    )
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // This button only calls openActivationDialog; the activation flow itself
                        // goes through the ViewModel.
                        Button(
                            onClick = { viewModel.openActivationDialog() },
                            modifier = Modifier.weight(1f),
                            content = ActivateKeyButtonContent
                        )
                        OutlinedButton(
                            onClick = { openInBrowser(LicenseConfig.STORE_URL) },
                            modifier = Modifier.weight(1f),
                            content = BuyLicenseButtonContent
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Passes manual = true, which tells checkForUpdates that the user asked for
                    // the check.
                    TextButton(onClick = { viewModel.checkForUpdates(manual = true) }, content = CheckUpdatesButtonContent)
                    TextButton(onClick = { openInBrowser(LicenseConfig.PORTAL_URL) }, content = PortalButtonContent)
                }
            }
        }
    }

    // Placed after the outer Column so the dialog is composed over the whole screen regardless of
    // scroll position.
    if (showUnbindDialog) {
        // Confirm clears the flag before calling deactivateLicense, so the dialog closes whatever
        // that call does; tapping outside and Cancel only clear the flag.
        AlertDialog(
            onDismissRequest = { showUnbindDialog = false },
            title = UnbindDeviceTitle,
            text = UnbindDeviceMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        showUnbindDialog = false
                        viewModel.deactivateLicense()
                    },
                    content = DeactivateButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showUnbindDialog = false }, content = CancelButtonText)
            }
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Section headings share one style taken from the theme's titleSmall and primary color, so a
    // theme change updates every heading.
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary
    )
}

/** One row of chips for an enum setting; the chip equal to selected is marked. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChipRow(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit
) {
    // FlowRow wraps the chips onto further lines when they do not fit the width, so long enums
    // such as formats need no horizontal scroll.
    Column {
        Text(text = title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF94A3B8))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips appear in the order of options, which the screen passes as each enum's
            // entries, so declaration order is display order.
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(text = label(option), fontSize = 12.sp) }
                )
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // weight(1f) on the label pushes the switch to the right edge and makes a long label wrap
    // instead of pushing the switch out.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The switch keeps no state of its own; it shows the caller's checked value, so a toggle
        // appears only after the caller's state changes.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
