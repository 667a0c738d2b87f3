/*
 * Builds the first-run permission screen: a centred icon badge, a heading, a subtitle, a feature
 * card and two full-width buttons, plus the row layout for one permission-needing feature. The
 * screen keeps no state of its own. Each button only forwards to the callback it was given, so the
 * caller decides what asking for permission or skipping leads to. The card body and both button
 * labels are ready-made composable lambdas from ComposableSingletonsMainActivity, so their text is
 * not set here.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SkyBluePrimary
import com.example.ui.theme.SlateDarkBg
import com.example.ui.theme.SlateSurfaceVariant

/**
 * Shown while a permission is missing. The card and both button contents are the stored lambdas of
 * ComposableSingletonsMainActivity.
 */
@Composable
fun PermissionIntroScreen(
    onRequestPermission: () -> Unit,
    onSkipIntro: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes only on this column and nothing here fills the screen, so
    // Arrangement.Center centres vertically only if the caller gives the column a height.
    Column(
        modifier = modifier
            .background(SlateDarkBg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 72 dp circle filled with the icon's tint at 15% alpha makes a soft badge behind the 36
        // dp icon.
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(Color(0xFF38BDF8).copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.MyLocation, null, tint = Color(0xFF38BDF8), modifier = Modifier.size(36.dp))
        }
        Spacer(Modifier.height(20.dp))
        // Heading and subtitle are centre-aligned so wrapped lines stay centred under the badge.
        Text(
            "Camera & Location Access",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Every photo is stamped with its live GPS position, address and conditions.",
            color = Color(0xFF94A3B8),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // The card takes the full width, and its content lambda supplies the rows, so this call
        // only fixes the shape and surface colour.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = SlateSurfaceVariant),
            content = ComposableSingletonsMainActivity.featureCardContent
        )
        Spacer(Modifier.height(28.dp))
        // The primary action is 50 dp tall against 46 dp for the skip button, which keeps it the
        // more prominent of the two.
        Button(
            onClick = onRequestPermission,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SkyBluePrimary, contentColor = Color.White),
            content = ComposableSingletonsMainActivity.grantButtonContent
        )
        Spacer(Modifier.height(12.dp))
        // The outlined button calls onSkipIntro and does not ask for any permission.
        OutlinedButton(
            onClick = onSkipIntro,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(12.dp),
            content = ComposableSingletonsMainActivity.previewModeButtonContent
        )
    }
}

/**
 * One feature that needs a permission: its icon, a bold title and a muted description.
 */
@Composable
fun PermissionFeatureRow(icon: ImageVector, title: String, description: String) {
    // The icon and the text column are centred against each other, so a two-line description keeps
    // the icon at its middle.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Color(0xFF38BDF8), modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        // The column takes the width left after the 24 dp icon and the 12 dp gap, so a long
        // description wraps inside it.
        Column {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The description uses the same muted grey as the intro subtitle, so it reads as
            // secondary to the white title.
            Text(description, color = Color(0xFF94A3B8), fontSize = 12.sp)
        }
    }
}
