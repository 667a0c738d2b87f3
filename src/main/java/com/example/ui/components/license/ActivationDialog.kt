/*
 * Renders the license activation dialog as a view over flags the caller owns; the only state kept
 * here is the key being typed. isActivating locks the text field and the confirm button and swaps
 * the button label for a spinner. activationError, when not null, is shown under the field, and
 * isDismissible decides whether back and an outside tap may close the dialog. Verify passes the
 * current text to onVerifyKey, and Cancel, like any allowed dismissal, calls onCancel.
 */
package com.example.ui.components.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * Dialog for entering a license key. The key goes to the server as typed; LicenseManager trims and
 * uppercases it and reports an empty key itself.
 */
@Composable
fun ActivationDialog(
    isActivating: Boolean,
    activationError: String?,
    isDismissible: Boolean,
    onVerifyKey: (String) -> Unit,
    onCancel: () -> Unit
) {
    // rememberSaveable keeps the typed key across rotation and activity recreation. It starts
    // empty each time the dialog newly enters composition.
    var licenseKey by rememberSaveable { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onCancel,
        // While the app is locked, back and an outside tap must not drop the user onto a screen
        // with no way forward; only the explicit Cancel button closes the dialog then.
        properties = DialogProperties(
            dismissOnBackPress = isDismissible,
            dismissOnClickOutside = isDismissible
        ),
        icon = {
            Icon(Icons.Default.Key, null, tint = Color(0xFF38BDF8))
        },
        title = {
            Text("Activate License", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Enter the license key you received after purchase. The key is bound to this device.",
                    fontSize = 13.sp,
                    color = Color(0xFF94A3B8)
                )
                // The monospace font keeps the key's groups evenly spaced like the placeholder.
                // The Characters option only asks the soft keyboard for capitals, so lowercase
                // text can still arrive. The field is disabled during activation, so the key
                // already sent cannot be edited while it is checked.
                OutlinedTextField(
                    value = licenseKey,
                    onValueChange = { licenseKey = it },
                    label = { Text("License Key") },
                    placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
                    singleLine = true,
                    enabled = !isActivating,
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                )
                // The dialog never clears the error itself; it stays, even while the user types,
                // until the caller passes null.
                if (activationError != null) {
                    Text(activationError, color = Color(0xFFEF4444), fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onVerifyKey(licenseKey) },
                enabled = !isActivating
            ) {
                // The confirm button is disabled for the whole request, so a second tap cannot
                // send the key again. The spinner stands in for the label so the button does not
                // go blank.
                if (isActivating) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Verify Key", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                // Cancel calls onCancel whether or not the dialog is dismissible, so it stays a
                // way out even when back and outside taps are blocked.
                Text("Cancel")
            }
        }
    )
}
