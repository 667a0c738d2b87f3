/*
 * Draws the trial countdown as a rounded, amber-bordered pill with a timer icon, the days left, an
 * Activate button and a close button. The banner keeps no state: visibility comes from
 * showTrialBanner, and both buttons only call back to the caller. So dismissing works only if the
 * caller turns showTrialBanner to false, which then plays the exit animation.
 */
package com.example.ui.components.license

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SignalAmber
import com.example.ui.theme.SlateSurface

/**
 * Floating pill over the camera screen that counts down the trial. It stays in the composition and
 * animates itself out when showTrialBanner turns false.
 */
@Composable
fun TrialBanner(
    daysLeft: Int,
    showTrialBanner: Boolean,
    onActivateKey: () -> Unit,
    onDismissBanner: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each lambda receives the content's full height, so -it starts or ends the pill one full
    // height above its resting place. It slides down into view and back up while fading.
    AnimatedVisibility(
        visible = showTrialBanner,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { -it },
        exit = fadeOut() + slideOutVertically { -it }
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = SlateSurface.copy(alpha = 0.92f),
            modifier = Modifier.border(1.dp, SignalAmber.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
        ) {
            // The end padding is smaller than the start padding because the trailing close button
            // brings its own 32 dp touch area.
            Row(
                modifier = Modifier.padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Timer, null, modifier = Modifier.size(16.dp), tint = SignalAmber)
                Spacer(modifier = Modifier.width(6.dp))
                // Only 1 takes the singular. Every other value, 0 included, reads "N days left",
                // for example "Trial: 0 days left".
                Text(
                    text = if (daysLeft == 1) "Trial: 1 day left" else "Trial: $daysLeft days left",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Horizontal-only padding keeps the text button close to the height of the rest of
                // the pill. The key icon and the label share the accent colour so they read as one
                // action.
                TextButton(
                    onClick = onActivateKey,
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) {
                    Icon(Icons.Default.Key, null, modifier = Modifier.size(14.dp), tint = Color(0xFF38BDF8))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Activate", color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // This is the only element with a content description, since the other icons sit
                // next to text that already says what they mean.
                IconButton(onClick = onDismissBanner, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(16.dp), tint = Color(0xFF94A3B8))
                }
            }
        }
    }
}
