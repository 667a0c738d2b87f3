package com.example.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.example.model.BackgroundStyle
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.model.StampTemplate

/**
 * isLandscape defaults to the current configuration's orientation but can be passed in to override
 * it, and every template receives it.
 */
@Composable
fun LiveStampOverlay(
    metadata: LiveMetadata,
    config: StampConfig,
    modifier: Modifier = Modifier,
    showLabel: Boolean = false,
    isLandscape: Boolean = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
) {
    val textColorObj = Color(config.textColor.colorHex)
    // Current system time shown on the stamp
    val timeMillis = System.currentTimeMillis()

    // Clip comes before background so the fill follows the 12dp rounded corners. This modifier is
    // built separately from the caller's modifier, which stays on the outer Box.
    val baseModifier = when (config.bgStyle) {
        BackgroundStyle.DARK_TRANSLUCENT -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF0F172A).copy(alpha = config.opacity))
            .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
        BackgroundStyle.SOLID_BLACK -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = config.opacity))
        BackgroundStyle.FROSTED_LIGHT -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF1F5F9).copy(alpha = config.opacity))
            .border(1.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
        // The fill is kept at 35% of the configured opacity so the text-colored border stands out.
        // For example, opacity 0.8 gives a fill alpha of 0.28.
        BackgroundStyle.OUTLINE_BORDER -> Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = config.opacity * 0.35f))
            .border(1.5.dp, textColorObj, RoundedCornerShape(12.dp))
        // No clip, fill or border is applied.
        BackgroundStyle.NO_BACKGROUND -> Modifier
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        when (config.template) {
            StampTemplate.CLASSIC_MAP -> ClassicMapStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            StampTemplate.MODERN_CARD -> ModernCardStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            // This template gets no baseModifier, so bgStyle has no effect on it.
            StampTemplate.SURVEYOR_FIELD -> SurveyorFieldStampLayout(metadata, config, textColorObj, timeMillis, isLandscape)
            StampTemplate.MINIMAL_BADGE -> MinimalBadgeStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            StampTemplate.TRAVEL_JOURNAL -> TravelJournalStampLayout(metadata, config, textColorObj, baseModifier, timeMillis, isLandscape)
            // This template also ignores bgStyle because it gets no baseModifier.
            StampTemplate.COMPACT_BANNER -> CompactBannerStampLayout(metadata, config, textColorObj, timeMillis, isLandscape)
        }
    }
}
