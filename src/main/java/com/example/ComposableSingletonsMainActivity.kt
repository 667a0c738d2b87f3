/*
 * Holds three fixed composable lambdas in private fields and hands them out through read-only
 * getters, so every read returns the same stored lambda instance. The first is a padded column of
 * two permission feature rows. The second pairs a check icon with a bold "Grant Permissions"
 * label, and the third is a single "Continue in Preview Mode" label. The ColumnScope receiver
 * means the first runs inside a column-scoped slot. The RowScope receivers mean the other two run
 * inside row-scoped content.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Singleton instances for compose lambda components.
 */
object ComposableSingletonsMainActivity {
    // Card content listing the features that need permissions
    private val featureCard: @Composable ColumnScope.() -> Unit = @Composable {
        // The 16 dp padding surrounds the whole list, and spacedBy puts 10 dp only between rows,
        // not before the first or after the last.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Camera comes first, so it sits above location in the card.
            PermissionFeatureRow(
                Icons.Default.CameraAlt,
                "Camera Access",
                "High-definition photo capture and live stamp preview"
            )
            // Arguments follow the same positional order as the camera row: icon, title, then
            // description.
            PermissionFeatureRow(
                Icons.Default.LocationOn,
                "GPS & Location",
                "Accurate coordinates, altitude, elevation, and address resolution"
            )
        }
    }

    // Content of the grant permissions button
    private val grantButton: @Composable RowScope.() -> Unit = @Composable {
        // A null content description gives the icon no accessibility label, so screen readers rely
        // on the text beside it.
        Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(18.dp))
        // Without this 8 dp gap the icon would touch the label.
        Spacer(Modifier.width(8.dp))
        Text("Grant Permissions", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    // Content of the preview mode outlined button
    private val previewModeButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Continue in Preview Mode", color = Color(0xFF94A3B8), fontSize = 13.sp)
    }

    /**
     * Each getter only returns its stored field, so no new lambda is built on access.
     */
    val featureCardContent: @Composable ColumnScope.() -> Unit
        get() {
            return featureCard
        }

    val grantButtonContent: @Composable RowScope.() -> Unit
        get() {
            return grantButton
        }

    val previewModeButtonContent: @Composable RowScope.() -> Unit
        get() {
            return previewModeButton
        }
}
