/*
 * Lays out the licence gates from one stack. The caller's icon, accent colour and title fill a
 * fixed header, and the two ColumnScope slots put screen-specific text before the device card and
 * screen-specific controls after it. Both slots run inside the same Column, so whatever they emit
 * is centred horizontally and scrolls with the header and card. Apart from its parameters, the
 * frame reads only MaterialTheme colours and typography, and the scroll position is the only state
 * it holds.
 */
package com.example.ui.screens.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The frame both full-screen licence gates share: a round icon badge in the accent colour, the title,
 * the screen's [message], the device id/model card, then the screen's own [content] below the card.
 */
@Composable
internal fun LicenseLockoutLayout(
    icon: ImageVector,
    accentColor: Color,
    title: String,
    deviceId: String,
    deviceModel: String,
    modifier: Modifier,
    message: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The box centres the column; the column scrolls when the screen is too short for it.
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll comes before padding, so the 24 dp inset scrolls with the content instead
        // of staying pinned to the edges. The scroll state is remembered so the position survives
        // recomposition.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The badge is clipped to a circle before its background is drawn, so the fill follows
            // the circle. The fill is the accent colour at 15% alpha and the 42 dp icon uses the
            // full colour, so one parameter tints both.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(accentColor.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, modifier = Modifier.size(42.dp), tint = accentColor)
            }
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The message slot runs in this Column's scope, so its children inherit the centre
            // alignment; the 8 dp above and 20 dp below separate it from the title and the card.
            message()
            Spacer(modifier = Modifier.height(20.dp))

            // Shown so the user can quote them when buying a key or asking support.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                ),
                shape = RoundedCornerShape(14.dp)
            ) {
                // Unlike the outer column, this inner one keeps the default start alignment, so
                // labels and values line up on the left inside the full-width card.
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("Device ID", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only the id is set in monospace, which gives every character the same width;
                    // the model below uses the default font.
                    Text(deviceId, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Device Model", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(deviceModel, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                }
            }
            // No spacer comes before the controls here, so each screen opens its content slot with
            // its own top gap.
            content()
        }
    }
}
