/*
 * Renders the locked state by giving LicenseLockoutLayout a fixed icon, accent colour and title,
 * plus two slots. The message slot shows the caller's reason above a fixed instruction, and the
 * content slot holds the two actions. Key entry is handed to the caller through onEnterKey, so
 * this composable keeps no state of its own. Buying fires a VIEW intent for the URL in
 * LicenseConfig.STORE_URL.
 */
package com.example.ui.screens.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseConfig

/**
 * Full-screen lock shown once the trial is over. Only a license key opens the app again; the buy
 * button leads to the store page where one is sold.
 */
@Composable
fun HardLockoutScreen(
    deviceId: String,
    deviceModel: String,
    reason: String,
    onEnterKey: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is captured here, during composition, because LocalContext can only be read from
    // composable code and the click lambda below runs later, outside composition.
    val context = LocalContext.current

    LicenseLockoutLayout(
        icon = Icons.Default.Lock,
        accentColor = Color(0xFFEF4444),
        title = "App Locked",
        deviceId = deviceId,
        deviceModel = deviceModel,
        modifier = modifier,
        message = {
            Text(text = reason, fontSize = 14.sp, color = Color(0xFFF59E0B), textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Activate a license key to continue using the app.",
                fontSize = 13.sp,
                color = Color(0xFF94A3B8),
                textAlign = TextAlign.Center
            )
        }
    ) {
        Spacer(modifier = Modifier.height(20.dp))

        // This button only reports the tap; the caller chooses what key entry UI follows, and
        // nothing on this screen changes until the caller's state does.
        Button(
            onClick = onEnterKey,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            // The icon's content description is null because the button text next to it already
            // labels the button.
            Icon(Icons.Default.Key, null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Enter License Key", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The store page opens through a plain ACTION_VIEW intent, so the system picks the app
        // that shows the URL, and no result comes back to this screen.
        OutlinedButton(
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.STORE_URL)))
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Icon(Icons.Default.ShoppingCart, null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Buy License", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
