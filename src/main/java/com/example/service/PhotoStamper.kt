/*
 * Draws a location stamp over a photo and writes GPS and camera EXIF tags into a saved JPEG.
 * stampPhoto copies the source bitmap and derives a scale from its shorter side and the configured
 * scale factor. It then passes the canvas to one of six template drawers chosen by
 * config.template. Each drawer places a card from the orientation and the configured position,
 * paints a background, and draws text lines that truncateText shortens to fit. The classic map
 * template also draws a mini map from web tiles that are fetched over HTTP and kept in a 32-entry
 * LRU cache keyed by URL. writeExifMetadata does no drawing: it opens the file, sets tags in
 * memory, saves them, and swallows any exception.
 */
package com.example.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Build
import android.util.LruCache
import com.example.model.BackgroundStyle
import com.example.model.LiveMetadata
import com.example.model.MapTileType
import com.example.model.StampConfig
import com.example.model.StampPosition
import com.example.model.StampTemplate
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The tile cache is the only state that outlives a call; every other value is computed afresh from
 * the arguments of each call.
 */
object PhotoStamper {

    /**
     * With the default sizeOf, each entry counts as one, so at most 32 decoded tiles are held and
     * the least recently used tile is dropped first. Keys are full URLs, so the primary and
     * fallback URLs for the same tile are cached as separate entries.
     */
    private val tileBitmapCache = LruCache<String, Bitmap>(32)

    /**
     * Returns a cached tile or downloads and decodes one on the calling thread, which blocks until
     * the connection finishes or times out. It returns null on any exception or on a body that
     * does not decode as an image. Only non-null results are cached, so a failed URL is requested
     * again on the next call.
     */
    private fun fetchTileBitmap(urlStr: String): Bitmap? {
        // A cache hit returns at once and makes no network request.
        tileBitmapCache.get(urlStr)?.let { return it }
        return try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            // The timeouts are in milliseconds: up to 3 s to connect and up to 3 s for each
            // blocking read, per tile.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; HD Google Map Tiles)")
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // decodeStream yields null rather than throwing when the response is not an image, for
            // example an error page.
            val bitmap = BitmapFactory.decodeStream(input)
            input.close()
            connection.disconnect()
            // LruCache rejects null values, and skipping them here also keeps failed URLs out of
            // the cache.
            if (bitmap != null) tileBitmapCache.put(urlStr, bitmap)
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Stamps metadata over the given photo Bitmap.
     */
    fun stampPhoto(
        sourceBitmap: Bitmap,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long = System.currentTimeMillis()
    ): Bitmap {
        // The result is a new mutable ARGB_8888 copy, so the caller's sourceBitmap is never drawn
        // on.
        val w = sourceBitmap.width
        val h = sourceBitmap.height

        // Canvas needs a mutable bitmap, which is why copy is asked for one with the mutable flag
        // set.
        val resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(resultBitmap)

        // Base scaling factor: when the shorter side is 1080 px, the base scale is 1.0
        val baseScale = Math.min(w, h) / 1080f
        // For example, a 3024×4032 photo gives a baseScale of 3024/1080 = 2.8, and with a
        // scaleFactor of 1.2 the scale is 3.36, so a 28f text size is drawn at about 94 px. Every
        // size, offset and margin in the template drawers is multiplied by this value.
        val scale = baseScale * config.scale.scaleFactor

        // Each branch draws straight onto canvas and returns nothing; the stamped image is the
        // mutated copy returned below.
        when (config.template) {
            StampTemplate.CLASSIC_MAP -> drawClassicMapStamp(canvas, w, h, scale, metadata, config, timestamp)
            StampTemplate.MODERN_CARD -> drawModernCardStamp(canvas, w, h, scale, metadata, config, timestamp)
            StampTemplate.SURVEYOR_FIELD -> drawSurveyorFieldStamp(canvas, w, h, scale, metadata, config, timestamp)
            StampTemplate.MINIMAL_BADGE -> drawMinimalBadgeStamp(canvas, w, h, scale, metadata, config, timestamp)
            StampTemplate.TRAVEL_JOURNAL -> drawTravelJournalStamp(canvas, w, h, scale, metadata, config, timestamp)
            StampTemplate.COMPACT_BANNER -> drawCompactBannerStamp(canvas, w, h, scale, metadata, config, timestamp)
        }

        return resultBitmap
    }

    /**
     * Every text, stroke and accent paint in the templates takes its color from here, so the text
     * color setting recolors all of them at once.
     */
    private fun getTextColor(config: StampConfig): Int {
        return config.textColor.colorHex.toInt()
    }

    /**
     * Builds the card fill paint. Opacity sets the alpha, and bgStyle picks the RGB. The bounds
     * argument is not read.
     */
    private fun getBgPaint(config: StampConfig, bounds: RectF): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Opacity is taken as a 0..1 fraction: 0.85 gives 216.75, truncated to 216. The coerceIn
        // keeps out-of-range opacities within a valid alpha.
        val alpha = (255 * config.opacity).toInt().coerceIn(0, 255)
        when (config.bgStyle) {
            BackgroundStyle.DARK_TRANSLUCENT -> {
                paint.color = Color.argb(alpha, 15, 23, 42) // Slate Dark
                paint.style = Paint.Style.FILL
            }
            BackgroundStyle.FROSTED_LIGHT -> {
                paint.color = Color.argb(alpha, 241, 245, 249) // Light Gray / Frosted white
                paint.style = Paint.Style.FILL
            }
            BackgroundStyle.SOLID_BLACK -> {
                paint.color = Color.argb(alpha, 0, 0, 0)
                paint.style = Paint.Style.FILL
            }
            BackgroundStyle.OUTLINE_BORDER -> {
                // The outline style fills at only 30% of the alpha, so 216 becomes 64, and
                // drawCardBackground then adds a text-colored border.
                paint.color = Color.argb((alpha * 0.3f).toInt(), 0, 0, 0) // Subtle tint fill
                paint.style = Paint.Style.FILL
            }
            BackgroundStyle.NO_BACKGROUND -> {
                // drawCardBackground returns before it ever asks for this paint, so this branch
                // matters only to other callers.
                paint.color = Color.TRANSPARENT // No background
            }
        }
        return paint
    }

    /**
     * Fills the rounded card and then, for the outline and dark translucent styles only, strokes
     * its edge. The fill and the stroke share the same rect and radius so that they line up.
     */
    private fun drawCardBackground(canvas: Canvas, bounds: RectF, config: StampConfig, radius: Float) {
        // Nothing at all is drawn for NO_BACKGROUND. Templates that support it add shadow layers
        // to their text so it stays readable on the bare photo.
        if (config.bgStyle == BackgroundStyle.NO_BACKGROUND) return

        val bgPaint = getBgPaint(config, bounds)
        canvas.drawRoundRect(bounds, radius, radius, bgPaint)

        // The outline style strokes in the text color, while dark translucent gets a faint white
        // rim at alpha 70. The stroke width of 2.5 px is not multiplied by scale.
        if (config.bgStyle == BackgroundStyle.OUTLINE_BORDER || config.bgStyle == BackgroundStyle.DARK_TRANSLUCENT) {
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
                color = if (config.bgStyle == BackgroundStyle.OUTLINE_BORDER) getTextColor(config) else Color.argb(70, 255, 255, 255)
            }
            canvas.drawRoundRect(bounds, radius, radius, strokePaint)
        }
    }

    // ==================== TEMPLATE 1: CLASSIC MAP ====================
    private fun drawClassicMapStamp(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long
    ) {
        // A square image counts as portrait here, and so do the other templates.
        val isLandscape = width > height
        val padding = (if (isLandscape) 28f else 32f) * scale
        
        // Auto-adjusts height and width if landscape layout
        val boxHeight = (if (isLandscape) 130f else 242f) * scale
        // Worked case: a 4032×3024 landscape photo at scale 2.8 has padding 78.4 and box height
        // 364. The width is min(4032 − 156.8, 1180 × 2.8 = 3304) = 3304, so the width cap wins.
        val boxWidth = if (isLandscape) {
            (width - padding * 2).coerceAtMost(1180f * scale)
        } else {
            (width - padding * 2).coerceAtMost(1020f * scale)
        }
        
        // Landscape always centers the card, so position only affects its vertical placement. In
        // portrait, TOP_FULL and BOTTOM_FULL are left-aligned just like BOTTOM_LEFT. With the
        // numbers above, boxX = (4032 − 3304)/2 = 364.
        val boxX = if (isLandscape) {
            (width - boxWidth) / 2f // Center horizontally in landscape
        } else {
            when (config.position) {
                StampPosition.BOTTOM_LEFT, StampPosition.BOTTOM_FULL, StampPosition.TOP_FULL -> padding
                StampPosition.BOTTOM_RIGHT -> width - boxWidth - padding
            }
        }
        
        // There is an extra margin of 20 (portrait) or 14 (landscape) scaled units beyond the
        // padding. For a 3024×4032 portrait at scale 2.8 placed at the bottom: boxY = 4032 − 677.6
        // − 89.6 − 56 = 3208.8.
        val boxY = when (config.position) {
            StampPosition.TOP_FULL -> padding + (if (!isLandscape) 20f else 14f) * scale
            else -> height - boxHeight - padding - (if (!isLandscape) 20f else 14f) * scale
        }

        val cardRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)
        // In portrait the radius is also subtracted from the text width, which keeps text clear of
        // the rounded right corner.
        val radius = 18f * scale
        drawCardBackground(canvas, cardRect, config, radius)

        // Thumbnail inset map
        val innerPad = 16f * scale
        // This is the left edge of all text. It moves right past the thumbnail when one is drawn,
        // so the thumbnail must be drawn before any text position is computed.
        var currentX = boxX + innerPad
        
        if (isLandscape) {
            if (config.showMapThumbnail) {
                // The 106-unit-high thumbnail starts 12 units down in a 130-unit card, which
                // leaves a 12-unit bottom margin.
                val thumbWidth = 150f * scale
                val thumTop = boxY + 12f * scale
                val mapRect = RectF(currentX, thumTop, currentX + thumbWidth, thumTop + 106f * scale)
                drawMiniMapThumbnail(canvas, mapRect, metadata.latitude, metadata.longitude, metadata.azimuthDegrees, scale, config.mapType)
                // For example, at scale 2.8 the text starts 420 + 44.8 px further right: from
                // 408.8 to 873.6.
                currentX += thumbWidth + innerPad
            }

            // Main details in 2 columns
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = getTextColor(config)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                // The shadow is added only when the card is invisible, so that text stays legible
                // over bright parts of the photo.
                if (config.bgStyle == BackgroundStyle.NO_BACKGROUND) setShadowLayer(4f * scale, 1f, 1f, Color.BLACK)
            }
            
            val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = getTextColor(config)
                // The alpha assignment runs after the color is set, so it replaces the text
                // color's own alpha. Swapping the two lines would let the color reset it.
                alpha = if (config.bgStyle == BackgroundStyle.FROSTED_LIGHT) 200 else 230
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                if (config.bgStyle == BackgroundStyle.NO_BACKGROUND) setShadowLayer(3f * scale, 1f, 1f, Color.BLACK)
            }

            // Both columns get 49% of the text span, and column 2 is also truncated to col1Width.
            // Example at scale 2.8: span = 3668 − 873.6 − 44.8 = 2749.6, so col1Width ≈ 1347.3 and
            // col2X ≈ 873.6 + 1347.3 + 44.8 = 2265.7.
            val col1Width = (cardRect.right - currentX - innerPad) * 0.49f
            val col2X = currentX + col1Width + innerPad

            // Draw Address (Col 1)
            titlePaint.textSize = 23f * scale
            // Paint(subPaint) makes a copy, so each row's size and alpha changes leave the shared
            // base paint untouched.
            val col1Sub = Paint(subPaint).apply { textSize = 19f * scale }
            
            // The rows sit at baselines 36, 74 and 112 scaled units below the card top, which
            // gives three rows in the 130-unit card, the same in both columns.
            val firstLineY = boxY + 36f * scale
            // In this landscape branch the address row is drawn without checking showAddress; the
            // portrait branch does check it.
            val addressText = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
            val addrTrunc = truncateText(addressText, titlePaint, col1Width)
            canvas.drawText(addrTrunc, currentX, firstLineY, titlePaint)

            if (config.showCoordinates) {
                val latLngStr = "📍 ${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)}"
                val latLngTrunc = truncateText(latLngStr, col1Sub, col1Width)
                canvas.drawText(latLngTrunc, currentX, boxY + 74f * scale, col1Sub)
            }

            // Row 3 of column 1 shows the custom note when it is enabled and non-blank, otherwise
            // the accuracy, otherwise nothing.
            val noteStr = if (config.showCustomNote && config.customNote.isNotBlank()) {
                "🏷️ ${config.customNote}"
            } else if (config.showAccuracy) {
                "Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}"
            } else {
                null
            }
            // When neither a note nor accuracy applies, row 3 of column 1 stays empty.
            if (noteStr != null) {
                val notePaint = Paint(subPaint).apply { textSize = 17.5f * scale; alpha = 195 }
                val noteTrunc = truncateText(noteStr, notePaint, col1Width)
                canvas.drawText(noteTrunc, currentX, boxY + 112f * scale, notePaint)
            }

            // Draw Date/Time (Col 2)
            val col2Sub = Paint(subPaint).apply { textSize = 19f * scale }
            if (config.showDateTime) {
                val dt = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)
                val dtTrunc = truncateText("🕒 $dt", col2Sub, col1Width)
                canvas.drawText(dtTrunc, col2X, firstLineY, col2Sub)
            }

            // Draw Weather/Alt (Col 2)
            val moreInfo = mutableListOf<String>()
            if (config.showWeather) moreInfo.add("⛅ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)}")
            if (config.showAltitude) moreInfo.add("⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}")
            
            if (moreInfo.isNotEmpty()) {
                val moreLine = moreInfo.joinToString(" • ")
                val moreTrunc = truncateText(moreLine, col2Sub, col1Width)
                canvas.drawText(moreTrunc, col2X, boxY + 74f * scale, col2Sub)
            }

            // Compass, plus accuracy when the custom note took its place in Col 1 (Col 2)
            val headingInfo = mutableListOf<String>()
            if (config.showCompass) {
                headingInfo.add("🧭 ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
            }
            // The accuracy moves to column 2 only when the note took its slot. This is detected by
            // the emoji prefix added in the note branch above, so changing that prefix requires
            // changing this check too.
            if (config.showAccuracy && noteStr != null && noteStr.startsWith("🏷️")) {
                headingInfo.add("±${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}")
            }
            if (headingInfo.isNotEmpty()) {
                val headingPaint = Paint(subPaint).apply { textSize = 17.5f * scale; alpha = 205 }
                val compTrunc = truncateText(headingInfo.joinToString(" • "), headingPaint, col1Width)
                canvas.drawText(compTrunc, col2X, boxY + 112f * scale, headingPaint)
            }

        } else {
            // Portrait / Square image (Vertical Stack mode)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = getTextColor(config)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                if (config.bgStyle == BackgroundStyle.NO_BACKGROUND) setShadowLayer(4f * scale, 1f, 1f, Color.BLACK)
            }
            val subTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = getTextColor(config)
                alpha = if (config.bgStyle == BackgroundStyle.FROSTED_LIGHT) 200 else 230
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                if (config.bgStyle == BackgroundStyle.NO_BACKGROUND) setShadowLayer(3f * scale, 1f, 1f, Color.BLACK)
            }

            // The 216-unit square thumbnail starts 13 units down in the 242-unit card, which
            // leaves 13 units below it.
            val thumbSizeVert = 216f * scale
            // Auto adjust layout according to inset mini-map thumbnail
            if (config.showMapThumbnail) {
                val thumbRect = RectF(currentX, boxY + 13f * scale, currentX + thumbSizeVert, boxY + 13f * scale + thumbSizeVert)
                drawMiniMapThumbnail(canvas, thumbRect, metadata.latitude, metadata.longitude, metadata.azimuthDegrees, scale, config.mapType)
                // The gap between the thumbnail and the text is 22 units, wider than the landscape
                // inner padding.
                currentX += thumbSizeVert + 22f * scale
            }

            // The order of additions below is the top-to-bottom order on the card. Each entry
            // carries its own Paint copy with its own size and alpha.
            val lines = mutableListOf<Pair<String, Paint>>()
            if (config.showAddress) {
                val addr = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
                lines.add(addr to Paint(textPaint).apply { textSize = 28f * scale })
            }
            if (config.showCoordinates) {
                val coords = "📍 ${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)}"
                lines.add(coords to Paint(subTextPaint).apply { textSize = 22.5f * scale })
            }
            if (config.showDateTime) {
                val dt = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)
                lines.add("🕒 $dt" to Paint(subTextPaint).apply { textSize = 22f * scale })
            }
            
            val infoLine = mutableListOf<String>()
            if (config.showWeather) infoLine.add("⛅ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)}")
            if (config.showAltitude) infoLine.add("⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}")
            if (config.showCompass) infoLine.add("🧭 ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}")
            if (infoLine.isNotEmpty()) {
                lines.add(infoLine.joinToString(" • ") to Paint(subTextPaint).apply { textSize = 21f * scale })
            }

            // Unlike landscape, portrait keeps the note and the accuracy on one line, with the
            // accuracy in parentheses after the note.
            if (config.showCustomNote && config.customNote.isNotBlank()) {
                val noteStr = "🏷️ ${config.customNote}" + (if (config.showAccuracy) " (Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)})" else "")
                lines.add(noteStr to Paint(subTextPaint).apply { textSize = 20f * scale; alpha = 205 })
            } else if (config.showAccuracy) {
                val accStr = "Acc: ${CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)}"
                lines.add(accStr to Paint(subTextPaint).apply { textSize = 20f * scale; alpha = 205 })
            }

            // The text span runs from currentX to the card's right edge minus the corner radius.
            val availableWidth = cardRect.right - currentX - radius
            
            // Draw lines stacked cleanly
            if (lines.size == 1) {
                val mainTrunc = truncateText(lines[0].first, lines[0].second, availableWidth)
                canvas.drawText(mainTrunc, currentX, cardRect.centerY() + 8f * scale, lines[0].second)
            } else if (lines.isNotEmpty()) {
                // The first baseline is 42 units from the top, and the last lands 26 units above
                // the bottom.
                val startY = boxY + 42f * scale
                // The 174-unit span (242 − 26 − 42) is split evenly among the gaps. Five lines at
                // scale 1 are 43.5 apart; two lines are 174 apart.
                val lineSpacing = ((boxY + boxHeight) - 26f * scale - startY) / (lines.size - 1).coerceAtLeast(1)
                for (i in lines.indices) {
                    val truncStr = truncateText(lines[i].first, lines[i].second, availableWidth)
                    canvas.drawText(truncStr, currentX, startY + i * lineSpacing, lines[i].second)
                }
            }
        }
    }

    // ==================== TEMPLATE 2: MODERN CARD ====================
    private fun drawModernCardStamp(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long
    ) {
        val isLandscape = width > height
        val padding = 28f * scale
        // Example: a 1080×1920 portrait at scale 1 with BOTTOM_RIGHT gives boxWidth = min(1024,
        // 850) = 850, boxX = 1080 − 850 − 28 = 202, and boxY = 1920 − 160 − 28 − 20 = 1712.
        val boxWidth = if (isLandscape) {
            (width - padding * 2).coerceAtMost(1120f * scale)
        } else {
            (width - padding * 2).coerceAtMost(850f * scale)
        }
        val boxHeight = (if (isLandscape) 105f else 160f) * scale
        val boxX = if (isLandscape) {
            (width - boxWidth) / 2f
        } else {
            when (config.position) {
                StampPosition.BOTTOM_LEFT, StampPosition.BOTTOM_FULL, StampPosition.TOP_FULL -> padding
                StampPosition.BOTTOM_RIGHT -> width - boxWidth - padding
            }
        }
        val boxY = when (config.position) {
            StampPosition.TOP_FULL -> padding + 20f * scale
            else -> height - boxHeight - padding - 20f * scale
        }

        val cardRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)
        val radius = 16f * scale
        drawCardBackground(canvas, cardRect, config, radius)

        // Text is inset 24 units on each side, so textMaxWidth is the box width minus 48 units.
        val padInner = 24f * scale
        val textX = boxX + padInner
        // Neither layout of this template checks showCoordinates or showDateTime: both values are
        // always drawn.
        val textMaxWidth = boxWidth - padInner * 2f
        
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            alpha = 220
        }

        // The place line prefers "locality, city" when both are non-blank, then the full address,
        // then "city, country".
        val placeStr = if (metadata.locality.isNotBlank() && metadata.city.isNotBlank()) {
            "${metadata.locality}, ${metadata.city}"
        } else if (metadata.address.isNotBlank()) {
            metadata.address
        } else {
            "${metadata.city}, ${metadata.country}"
        }

        if (isLandscape) {
            // Landscape Profile Layout
            var lineY = boxY + 38f * scale
            // The 64-unit deduction covers both insets plus a gap. At scale 1 with a 1120 box,
            // col1W = 1056 × 0.49 = 517.44 and column 2 starts 535.44 units after textX.
            val col1W = (boxWidth - 64f * scale) * 0.49f
            val col2X = textX + col1W + padInner * 0.75f

            titlePaint.textSize = 24f * scale
            canvas.drawText(truncateText(placeStr, titlePaint, col1W), textX, lineY, titlePaint)
            
            // Coordinate text center left
            subPaint.textSize = 19f * scale
            lineY += 36f * scale
            val coordLine = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)
            canvas.drawText(truncateText(coordLine, subPaint, col1W), textX, lineY, subPaint)

            // Custom Note if filled in
            if (config.showCustomNote && config.customNote.isNotBlank()) {
                lineY += 30f * scale
                subPaint.textSize = 17f * scale
                // The note is dimmed and shrunk on the shared subPaint, so the alpha is reset
                // afterwards, and the size is reset before column 2 draws.
                subPaint.alpha = 180
                canvas.drawText(truncateText("Project: ${config.customNote}", subPaint, col1W), textX, lineY, subPaint)
                subPaint.alpha = 220
            }

            // Date & Altitude / Weather on Col 2
            lineY = boxY + 38f * scale
            // The size must be reset because the note may have left subPaint at 17 units.
            subPaint.textSize = 19f * scale
            val dtStr = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)
            canvas.drawText(truncateText(dtStr, subPaint, col1W), col2X, lineY, subPaint)
            
            lineY += 36f * scale
            // With weather off but altitude on, the line begins with the " • " separator. When
            // both are off, the string is empty and the row is skipped.
            val tempPart = if (config.showWeather) CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit) else ""
            val altPart = if (config.showAltitude) " • ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""
            
            val weatherStr = tempPart + altPart
            if (weatherStr.isNotBlank()) {
                canvas.drawText(truncateText(weatherStr, subPaint, col1W), col2X, lineY, subPaint)
            }

            // Compass Heading text
            if (config.showCompass) {
                lineY += 30f * scale
                val comp = "🧭 ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}"
                canvas.drawText(truncateText(comp, subPaint, col1W), col2X, lineY, subPaint)
            }

        } else {
            // Portrait Profile Layout
            var lineY = boxY + 34f * scale
            titlePaint.textSize = 25f * scale
            canvas.drawText(truncateText(placeStr, titlePaint, textMaxWidth), textX, lineY, titlePaint)
            
            // The outer padding (28 units) is reused as the gap between the first two rows, so the
            // baselines fall at 34, 62, 88 and 112 units in the 160-unit card.
            lineY += padding
            subPaint.textSize = 18f * scale
            
            val coordPart = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)
            val altPart = if (config.showAltitude) " • ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""
            canvas.drawText(truncateText(coordPart + altPart, subPaint, textMaxWidth), textX, lineY, subPaint)
            
            lineY += 26f * scale
            val dtPart = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)
            val tempPart = if (config.showWeather) " • ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)}" else ""
            val headingPart = if (config.showCompass) " • ${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}" else ""
            canvas.drawText(truncateText(dtPart + tempPart + headingPart, subPaint, textMaxWidth), textX, lineY, subPaint)

            // The note is the last use of subPaint, so its size and alpha are left as they are.
            lineY += 24f * scale
            if (config.showCustomNote && config.customNote.isNotBlank()) {
                subPaint.textSize = 16f * scale
                subPaint.alpha = 180
                canvas.drawText(truncateText("Project: ${config.customNote}", subPaint, textMaxWidth), textX, lineY, subPaint)
            }
        }
    }

    // ==================== TEMPLATE 3: SURVEYOR FIELD (HOLOGRAM MONOSPACE) ====================
    private fun drawSurveyorFieldStamp(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long
    ) {
        val isLandscape = width > height
        val padding = 20f * scale
        // This card spans the full width minus 20 units on each side. It ignores the bgStyle and
        // opacity settings and uses its own fixed fill.
        val boxWidth = width - padding * 2f
        val boxHeight = (if (isLandscape) 140f else 200f) * scale
        // Position only selects the top or bottom edge; there is no extra margin as in the other
        // card templates.
        val boxY = when (config.position) {
            StampPosition.TOP_FULL -> padding
            else -> height - boxHeight - padding
        }

        val cardRect = RectF(padding, boxY, padding + boxWidth, boxY + boxHeight)
        // The fill is a fixed navy at alpha 225, drawn as a plain, unrounded rect.
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(225, 10, 15, 25) // Smokey navy technical solid
            style = Paint.Style.FILL
        }
        canvas.drawRect(cardRect, bgPaint)

        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            strokeWidth = 4f * scale
            style = Paint.Style.STROKE
        }
        // Draw top accent bar and thin frame
        canvas.drawLine(cardRect.left, cardRect.top, cardRect.right, cardRect.top, linePaint)
        // The same paint strokes first the 4-unit accent bar and then the 1.5-unit frame. Keeping
        // this order keeps the top edge thick.
        linePaint.strokeWidth = 1.5f * scale
        canvas.drawRect(cardRect, linePaint)

        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            textSize = (if (isLandscape) 19f else 21f) * scale
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }

        val contentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = (if (isLandscape) 16f else 17f) * scale
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        }

        // Column 1 text starts one padding inside the card, which puts it 40 scaled units from the
        // image edge. Column 2 starts at 52% of the card width.
        val col1X = cardRect.left + padding
        val col2X = cardRect.left + boxWidth * 0.52f

        // Landscape rows sit at 28, 50, 72, 94 and 116 units in a 140-unit card. Portrait rows sit
        // at 32, 56, 80, 104 and 128 units in a 200-unit card.
        var lineY = cardRect.top + (if (isLandscape) 28f else 32f) * scale
        val incY = (if (isLandscape) 22f else 24f) * scale
        
        // Col 1
        canvas.drawText("SURVEY DATA LOG", col1X, lineY, headerPaint)
        lineY += incY
        val geoStr = CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)
        canvas.drawText("COORD: $geoStr", col1X, lineY, contentPaint)
        lineY += incY
        val altStr = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
        val accStr = CoordinateFormatter.formatAccuracy(metadata.accuracyMeters, config.altitudeUnit)
        canvas.drawText("ELEV : $altStr  $accStr", col1X, lineY, contentPaint)
        lineY += incY
        // Locale.US keeps the decimal point as "." whatever the device locale is. An azimuth of
        // 123.456 becomes "123.5°" followed by the cardinal.
        val azStr = String.format(Locale.US, "%.1f° %s", metadata.azimuthDegrees, metadata.headingCardinal)
        canvas.drawText("HEAD : $azStr", col1X, lineY, contentPaint)
        lineY += incY
        if (config.showCustomNote && config.customNote.isNotBlank()) {
            canvas.drawText("TAG  : ${config.customNote}", col1X, lineY, contentPaint)
        }

        // Col 2
        lineY = cardRect.top + (if (isLandscape) 28f else 32f) * scale
        val dtStr = CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)
        canvas.drawText("TIME: $dtStr", col2X, lineY, contentPaint)
        lineY += incY
        val addrStr = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
        // Only the address value is truncated, to 44% of the card width. The "LOC : " prefix is
        // drawn in addition to that width.
        val locTrunc = truncateText(addrStr, contentPaint, boxWidth * 0.44f)
        canvas.drawText("LOC : $locTrunc", col2X, lineY, contentPaint)
        lineY += incY
        val tempStr = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)
        canvas.drawText("ENV : $tempStr ${metadata.weatherCondition}", col2X, lineY, contentPaint)
        lineY += incY
        // Wind speed is given one decimal place with a "." separator, in km/h.
        val windStr = String.format(Locale.US, "%.1f km/h", metadata.windSpeedKmh)
        canvas.drawText("WIND: $windStr", col2X, lineY, contentPaint)
    }

    // ==================== TEMPLATE 4: MINIMAL BADGE ====================
    private fun drawMinimalBadgeStamp(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long
    ) {
        val isLandscape = width > height
        val padding = 30f * scale
        // This is the smallest card: 64 or 84 units tall, with portrait width capped at 650 units.
        val boxWidth = if (isLandscape) {
            (width - padding * 2).coerceAtMost(1050f * scale)
        } else {
            (width - padding * 2).coerceAtMost(650f * scale)
        }
        val boxHeight = (if (isLandscape) 64f else 84f) * scale
        val boxX = if (isLandscape) {
            (width - boxWidth) / 2f
        } else {
            when (config.position) {
                StampPosition.BOTTOM_LEFT, StampPosition.BOTTOM_FULL, StampPosition.TOP_FULL -> padding
                StampPosition.BOTTOM_RIGHT -> width - boxWidth - padding
            }
        }
        val boxY = when (config.position) {
            StampPosition.TOP_FULL -> padding + 20f * scale
            else -> height - boxHeight - padding - 20f * scale
        }

        val cardRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)
        // A 35-unit radius on an 84-unit portrait card rounds the ends into a near pill shape.
        val radius = 35f * scale
        drawCardBackground(canvas, cardRect, config, radius)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            textSize = 21f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            textSize = 17f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            alpha = 210
        }

        // Text is inset 26 units from the card's left, and the text span subtracts 52 units, which
        // is 26 on each side.
        val addrX = boxX + 26f * scale
        if (isLandscape) {
            val textWidth = boxWidth - 52f * scale
            // Example at scale 1 with a 1050 box: the span is 998, column 1 is 518.96, the gap is
            // 16 and column 2 is 439.12. That totals 974.08, which fits inside 998.
            val col1Width = textWidth * 0.52f
            val col2X = addrX + col1Width + 16f * scale
            val col2Width = textWidth * 0.44f

            // Unlike the other templates, this one prefers "city, country" and falls back to the
            // address only when the city is blank.
            val placeStr = "📍 " + (if (metadata.city.isNotBlank()) "${metadata.city}, ${metadata.country}" else metadata.address)
            // Both columns share the same baseline, 42 units down, so the landscape badge shows a
            // single row.
            canvas.drawText(truncateText(placeStr, titlePaint, col1Width), addrX, boxY + 42f * scale, titlePaint)

            val infoLine = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}"
            canvas.drawText(truncateText(infoLine, subPaint, col2Width), col2X, boxY + 42f * scale, subPaint)
        } else {
            val lineY = boxY + 34f * scale
            val placeStr = "📍 " + (if (metadata.city.isNotBlank()) "${metadata.city}, ${metadata.country}" else metadata.address)
            canvas.drawText(truncateText(placeStr, titlePaint, boxWidth - 52f * scale), addrX, lineY, titlePaint)

            val infoLine = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}"
            canvas.drawText(truncateText(infoLine, subPaint, boxWidth - 52f * scale), addrX, lineY + 28f * scale, subPaint)
        }
    }

    // ==================== TEMPLATE 5: TRAVEL JOURNAL (Dynamic & Cinematic) ====================
    private fun drawTravelJournalStamp(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long
    ) {
        val isLandscape = width > height
        val padding = 32f * scale
        val boxWidth = if (isLandscape) {
            (width - padding * 2).coerceAtMost(1150f * scale)
        } else {
            (width - padding * 2).coerceAtMost(800f * scale)
        }
        val boxHeight = (if (isLandscape) 105f else 170f) * scale
        val boxX = if (isLandscape) {
            (width - boxWidth) / 2f
        } else {
            when (config.position) {
                StampPosition.BOTTOM_LEFT, StampPosition.BOTTOM_FULL, StampPosition.TOP_FULL -> padding
                StampPosition.BOTTOM_RIGHT -> width - boxWidth - padding
            }
        }
        val boxY = when (config.position) {
            StampPosition.TOP_FULL -> padding + 20f * scale
            else -> height - boxHeight - padding - 20f * scale
        }

        val cardRect = RectF(boxX, boxY, boxX + boxWidth, boxY + boxHeight)
        val radius = 18f * scale
        drawCardBackground(canvas, cardRect, config, radius)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            textSize = (if (isLandscape) 28f else 32f) * scale
        }

        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            alpha = 230
            textSize = 18f * scale
        }

        val lx = boxX + 26f * scale
        if (isLandscape) {
            // Each column is 48% of the box width minus 64 units, and column 2 begins 18 units
            // after column 1 ends.
            val colWidth = (boxWidth - 64f * scale) * 0.48f
            val col2X = lx + colWidth + 18f * scale

            // A blank city shows the word EXPLORE. Upper-casing follows the device default locale,
            // so letters such as the Turkish dotted i change case differently on devices set to
            // that locale.
            val city = metadata.city.ifBlank { "EXPLORE" }
            val country = if (metadata.country.isNotBlank()) " | ${metadata.country.uppercase(Locale.getDefault())}" else ""
            
            var dy = boxY + 44f * scale
            canvas.drawText(truncateText("${city.uppercase(Locale.getDefault())}$country", titlePaint, colWidth), lx, dy, titlePaint)

            // colDy tracks column 1 separately, because dy is advanced for column 2's second row
            // below.
            var colDy = boxY + 44f * scale
            if (config.showAddress && metadata.address.isNotBlank()) {
                colDy += 36f * scale
                canvas.drawText(truncateText(metadata.address, subPaint, colWidth), lx, colDy, subPaint)
            }

            canvas.drawText(truncateText(
                "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} • ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}", 
                subPaint, colWidth), col2X, dy, subPaint)
            
            // Column 2 shows coordinates with date at 44 units and weather at 80 units. Only
            // altitude has a toggle here.
            dy += 36f * scale
            val infoWeather = "☀️ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} ${metadata.weatherCondition}" + 
                              if (config.showAltitude) " • ⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""
            canvas.drawText(truncateText(infoWeather, subPaint, colWidth), col2X, dy, subPaint)

        } else {
            // Portrait rows stack at 46, 80, 106 and 132 units when an address is shown, or at 46,
            // 80 and 106 without one, inside a 170-unit card.
            var dy = boxY + 46f * scale
            val city = metadata.city.ifBlank { "EXPLORE" }
            val country = if (metadata.country.isNotBlank()) " | ${metadata.country.uppercase(Locale.getDefault())}" else ""
            canvas.drawText(truncateText("${city.uppercase(Locale.getDefault())}$country", titlePaint, boxWidth - 52f * scale), lx, dy, titlePaint)

            dy += 34f * scale
            // The dy advance sits inside the if, so a hidden address moves the following rows up
            // by 26 units.
            if (config.showAddress && metadata.address.isNotBlank()) {
                canvas.drawText(truncateText(metadata.address, subPaint, boxWidth - 52f * scale), lx, dy, subPaint)
                dy += 26f * scale
            }

            canvas.drawText(truncateText(
                "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)}  •  ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}", 
                subPaint, boxWidth - 52f * scale), lx, dy, subPaint)
            
            dy += 26f * scale
            val infoWeather = "☀️ ${CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit)} ${metadata.weatherCondition}" + 
                              if (config.showAltitude) "  •  ⛰️ ${CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)}" else ""
            canvas.drawText(truncateText(infoWeather, subPaint, boxWidth - 52f * scale), lx, dy, subPaint)
        }
    }

    // ==================== TEMPLATE 6: COMPACT BANNER (Row style classic field) ====================
    private fun drawCompactBannerStamp(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        metadata: LiveMetadata,
        config: StampConfig,
        timestamp: Long
    ) {
        val isLandscape = width > height
        // The banner runs edge to edge with no padding. Like the surveyor card, it uses a fixed
        // fill and ignores bgStyle and opacity.
        val boxHeight = (if (isLandscape) 74f else 120f) * scale
        val boxY = when (config.position) {
            StampPosition.TOP_FULL -> 0f
            else -> height - boxHeight
        }

        val cardRect = RectF(0f, boxY, width.toFloat(), boxY + boxHeight)
        // The fill is slate at alpha 195.
        val bgPaint = Paint().apply {
            color = Color.argb(195, 15, 23, 42) // Slate dark
            style = Paint.Style.FILL
        }
        canvas.drawRect(cardRect, bgPaint)

        // Cosmetic divider line
        val linePaint = Paint().apply {
            color = getTextColor(config)
            strokeWidth = 2f * scale
            style = Paint.Style.STROKE
            alpha = 140
        }
        // The divider sits on the edge that faces the photo: the bottom of a top banner, or the
        // top of a bottom banner.
        val yLine = if (config.position == StampPosition.TOP_FULL) cardRect.bottom else cardRect.top
        canvas.drawLine(0f, yLine, cardRect.right, yLine, linePaint)

        val compactTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            textSize = 21f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        val compactSubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getTextColor(config)
            textSize = 17f * scale
            alpha = 220
        }

        val lx = 24f * scale
        // maxW is the width minus 48 units, which leaves a 24-unit margin on each side.
        val maxW = cardRect.right - 48f * scale

        // Temperature, weather, altitude and heading are drawn whatever their show flags say; only
        // the custom note has a toggle in this template.
        if (isLandscape) {
            val locLine = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
            val line1 = "📍 $locLine  •  ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}"
            canvas.drawText(truncateText(line1, compactTitlePaint, maxW), lx, boxY + 30f * scale, compactTitlePaint)

            val tempStr = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit) + " " + metadata.weatherCondition
            val altStr = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
            val compStr = "${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}"
            // The note is appended with a " | " separator only when it is enabled and non-blank.
            val noteStr = if (config.showCustomNote && config.customNote.isNotBlank()) " | ${config.customNote}" else ""
            // Landscape fits everything into two rows, at 30 and 56 units in a 74-unit banner. The
            // second row is truncated as a whole, so trailing fields drop off first.
            val line2 = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)} | $tempStr | $altStr | $compStr$noteStr"
            canvas.drawText(truncateText(line2, compactSubPaint, maxW), lx, boxY + 56f * scale, compactSubPaint)
        } else {
            val locLine = if (metadata.address.isNotBlank()) metadata.address else "${metadata.city}, ${metadata.country}"
            val line1 = "📍 $locLine"
            canvas.drawText(truncateText(line1, compactTitlePaint, maxW), lx, boxY + 34f * scale, compactTitlePaint)

            val line2 = "${CoordinateFormatter.formatCoordinates(metadata.latitude, metadata.longitude, config.coordFormat)}  •  ${CoordinateFormatter.formatDateTime(timestamp, config.dateFormat, config.timeFormat)}"
            canvas.drawText(truncateText(line2, compactSubPaint, maxW), lx, boxY + 62f * scale, compactSubPaint)

            val tempStr = CoordinateFormatter.formatTemperature(metadata.temperatureC, config.tempUnit) + " " + metadata.weatherCondition
            val altStr = CoordinateFormatter.formatAltitude(metadata.altitudeMeters, config.altitudeUnit)
            val compStr = "${metadata.azimuthDegrees.toInt()}° ${metadata.headingCardinal}"
            val noteStr = if (config.showCustomNote && config.customNote.isNotBlank()) " | ${config.customNote}" else ""
            // The portrait banner uses three rows, at 34, 62 and 88 units in a 120-unit banner.
            val line3 = "$tempStr | $altStr | $compStr$noteStr"
            canvas.drawText(truncateText(line3, compactSubPaint, maxW), lx, boxY + 88f * scale, compactSubPaint)
        }
    }

    // ==================== HELPERS ====================

    private fun drawMiniMapThumbnail(
        canvas: Canvas,
        bounds: RectF,
        latitude: Double = 0.0,
        longitude: Double = 0.0,
        azimuthDegrees: Float,
        scale: Float,
        mapType: MapTileType = MapTileType.SATELLITE
    ) {
        // The background color fills the thumbnail first, so areas where tiles fail or are missing
        // still show a type-specific color.
        val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = when (mapType) {
                MapTileType.STANDARD -> Color.rgb(235, 238, 242) // Light map background
                MapTileType.SATELLITE -> Color.rgb(15, 30, 51)  // Dark satellite background
                MapTileType.TERRAIN -> Color.rgb(40, 52, 38)    // Topography background
            }
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(bounds, 12f * scale, 12f * scale, thumbPaint)
        
        // The save and restore below bracket the clip, so that tiles, the pin and the N label stay
        // inside the rounded corners while the border drawn after restore does not.
        canvas.save()
        val cornerRadius = 12f * scale
        val clipPath = Path().apply {
            addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.clipPath(clipPath)

        // The pin is drawn at this center, and each tile is offset from it by its distance from
        // the fractional center tile. The coordinate therefore sits under the pin.
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()

        // Web Mercator tile rendering around the location
        if (latitude != 0.0 || longitude != 0.0) {
            // Tiles are drawn only when the coordinate is not exactly (0, 0); that point is
            // treated as having no fix, and only the background and pin are drawn. The zoom level
            // is fixed at 18.
            val zoomLevel = 18
            val tilesPerAxis = 1 shl zoomLevel // 262144

            // Latitude is clamped to the Web Mercator limit of about ±85.05°. Beyond that limit
            // the y formula below leaves the 0..tilesPerAxis range.
            val clampedLat = latitude.coerceIn(-85.0511, 85.0511)
            val latRad = Math.toRadians(clampedLat)
            // Web Mercator tile y is (1 − ln(tan φ + sec φ)/π)/2 × n. At the equator, ln(1) = 0
            // gives n/2 = 131072. The fractional part places the point inside its tile.
            val centerYTile = (1.0 - kotlin.math.ln(kotlin.math.tan(latRad) + 1.0 / kotlin.math.cos(latRad)) / Math.PI) / 2.0 * tilesPerAxis
            
            // Each tile is drawn at 1.35x the thumbnail width
            val tileDrawSize = bounds.width() * 1.35f
            // Each tile is drawn 1.35 times the thumbnail width, so a 216 px thumbnail gets 291.6
            // px tiles. That covers 108/291.6 ≈ 0.37 of a tile on each side of the center
            // horizontally.
            val tileCoverageX = (bounds.width() / 2f) / tileDrawSize
            val tileCoverageY = (bounds.height() / 2f) / tileDrawSize

            // Tile x scales longitude linearly: 0° gives 131072 and 90° gives 196608.
            val centerXTile = (longitude + 180.0) / 360.0 * tilesPerAxis

            // The range adds one extra tile on every side beyond the visible coverage. For a
            // center of x = 131072.5 that is 131071 to 131074, four columns. Each tile may cost up
            // to two blocking fetches.
            val minX = kotlin.math.floor(centerXTile - tileCoverageX).toInt() - 1
            val maxX = kotlin.math.ceil(centerXTile + tileCoverageX).toInt() + 1
            val minY = kotlin.math.floor(centerYTile - tileCoverageY).toInt() - 1
            val maxY = kotlin.math.ceil(centerYTile + tileCoverageY).toInt() + 1

            for (tileX in minX..maxX) {
                for (tileY in minY..maxY) {
                    // Spreads requests over the four host names mt0 to mt3. abs keeps the index in
                    // 0..3 when the tile sum is negative, because Kotlin's % keeps the sign of the
                    // dividend.
                    val serverIdx = Math.abs((tileX + tileY) % 4)
                    val primaryUrl = when (mapType) {
                        MapTileType.STANDARD -> "https://mt$serverIdx.google.com/vt/lyrs=m&x=$tileX&y=$tileY&z=$zoomLevel"
                        MapTileType.SATELLITE -> "https://mt$serverIdx.google.com/vt/lyrs=y&x=$tileX&y=$tileY&z=$zoomLevel"
                        MapTileType.TERRAIN -> "https://mt$serverIdx.google.com/vt/lyrs=p&x=$tileX&y=$tileY&z=$zoomLevel"
                    }

                    // The satellite fallback path orders the tile as z/y/x, while the other
                    // fallback uses z/x/y. Keep this order if the URLs change.
                    val fallbackUrl = when (mapType) {
                        MapTileType.SATELLITE -> "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$zoomLevel/$tileY/$tileX"
                        else -> "https://tile.openstreetmap.org/$zoomLevel/$tileX/$tileY.png"
                    }

                    // Calculate screen position
                    val left = centerX + ((tileX - centerXTile) * tileDrawSize).toFloat()
                    // Example: with centerXTile = 131072.5, tile 131072 has left = centerX − 0.5 ×
                    // 291.6 = centerX − 145.8.
                    val top = centerY + ((tileY - centerYTile) * tileDrawSize).toFloat()
                    val rectRight = left + tileDrawSize
                    val rectBottom = top + tileDrawSize
                    
                    val targetRect = RectF(left, top, rectRight, rectBottom)

                    // The fallback is tried only when the primary returns null, and both lookups
                    // go through the shared cache. A thumbnail of 16 tiles fits within the
                    // 32-entry cache.
                    var bitmap: Bitmap? = fetchTileBitmap(primaryUrl)
                    if (bitmap == null) {
                        bitmap = fetchTileBitmap(fallbackUrl)
                    }
                    // With a null source rect, the whole tile bitmap is scaled into targetRect. A
                    // tile that fails on both URLs leaves the background showing.
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, targetRect, null)
                    }
                }
            }
        }

        // Location pin with translucent ripple
        // Outer translucent halo
        val outerRipple = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(55, 239, 68, 68) // Translucent red ripple
            style = Paint.Style.FILL
        }
        // The pin is drawn from largest to smallest ring: radius 18, 10, 5 and then 2 units. Each
        // ring paints over the previous one after all tiles are drawn.
        canvas.drawCircle(centerX, centerY, 18f * scale, outerRipple)

        // Pin core translucent ring
        val innerRipple = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(105, 239, 68, 68)
            style = Paint.Style.FILL
        }
        canvas.drawCircle(centerX, centerY, 10f * scale, innerRipple)

        // Solid target dot
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(239, 68, 68) // Pin red
            style = Paint.Style.FILL
        }
        canvas.drawCircle(centerX, centerY, 5f * scale, dotPaint)

        // White center dot for target pin
        val centerDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(centerX, centerY, 2f * scale, centerDotPaint)

        val labelN = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 12f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            setShadowLayer(3f * scale, 0f, 1f, Color.BLACK)
        }
        // The fixed N at top center matches the north-up tiles. It is drawn before restore, so it
        // is clipped to the thumbnail.
        canvas.drawText("N", centerX, bounds.top + 15f * scale, labelN)
        // Restoring here removes the clip, so the border below shows its full stroke width on both
        // sides of the edge.
        canvas.restore()

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(100, 56, 189, 248)
            strokeWidth = 1.5f * scale
            style = Paint.Style.STROKE
        }
        // The border is the last thing drawn, so it sits over the tile edges at the rounded
        // corners.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint)
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it removes one character at a time until
     * the prefix plus "…" fits. If even "…" alone is too wide, it returns "…".
     */
    private fun truncateText(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var current = text
        // Each pass measures again, so the cost grows with the number of characters removed.
        // Callers pass the same paint they draw with so that the measurement matches.
        while (current.isNotEmpty() && paint.measureText(current + "…") > maxWidth) {
            current = current.dropLast(1)
        }
        // The ellipsis counts toward maxWidth, so the truncated result never measures wider than
        // maxWidth unless "…" alone does.
        return current + "…"
    }

    // ==================== EXIF METADATA INJECTION ====================

    /**
     * Writes metadata to an Exif jpeg file, including camera parameters,
     * device model parameters, and GPS coordinates.
     */
    fun writeExifMetadata(
        file: File,
        metadata: LiveMetadata,
        timestamp: Long = System.currentTimeMillis(),
        userComment: String = ""
    ) {
        // Any failure, such as a missing file, a format ExifInterface cannot write, or an error
        // while saving, is printed and swallowed. The caller gets no signal either way.
        try {
            val exifInterface = ExifInterface(file.absolutePath)

            // Camera make / model, falling back to the device build values
            val finalMake = if (metadata.deviceManufacturer.isNotBlank()) metadata.deviceManufacturer else Build.MANUFACTURER
            val finalModel = if (metadata.deviceModel.isNotBlank()) metadata.deviceModel else Build.MODEL
            
            exifInterface.setAttribute(ExifInterface.TAG_MAKE, finalMake)
            exifInterface.setAttribute(ExifInterface.TAG_MODEL, finalModel)

            // Software signature including the OS version
            val finalOsVersion = if (metadata.osVersion.isNotBlank()) metadata.osVersion else "Android ${Build.VERSION.RELEASE}"
            exifInterface.setAttribute(
                ExifInterface.TAG_SOFTWARE,
                "GPS Map Camera by SampleStudio v1.0.1 ($finalOsVersion)"
            )

            // Camera Settings (Focal Length, Aperture, ISO, Exposure, Flash)
            exifInterface.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "54/10") // 5.4mm focal length
            exifInterface.setAttribute(ExifInterface.TAG_F_NUMBER, "18/10") // f/1.8 aperture
            // An ISO below 100, including 0, is written as 100.
            exifInterface.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, metadata.cameraIso.coerceAtLeast(100).toString())
            exifInterface.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "1/250") // shutter speed
            exifInterface.setAttribute(ExifInterface.TAG_FLASH, "0") // Flash did not fire
            exifInterface.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "0") // auto white balance

            // Write Azimuth / Compass heading (GPSImgDirection)
            val directionStr = "${(metadata.azimuthDegrees * 100).toInt()}/100"
            // The heading is written as a rational with denominator 100 and is truncated, not
            // rounded. For example, 123.456° becomes "12345/100".
            exifInterface.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, directionStr)
            exifInterface.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "T") // True north

            // Write GPS Speed data
            exifInterface.setAttribute(ExifInterface.TAG_GPS_SPEED, (metadata.speedKmh * 100).toInt().toString() + "/100")
            exifInterface.setAttribute(ExifInterface.TAG_GPS_SPEED_REF, "K") // km/h

            // Write processing settings method
            exifInterface.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, "GPS_FUSED_SATELLITE_ENGINE")

            // Convert decimal Latitude & Longitude to standard rational EXIF format (Degrees, Minutes, Seconds)
            val lat = metadata.latitude
            val lng = metadata.longitude
            // Zero counts as north or east. The magnitudes are written separately, as non-negative
            // DMS values, in the lines below.
            val latRef = if (lat >= 0) "N" else "S"
            val lngRef = if (lng >= 0) "E" else "W"

            // The EXIF GPS format takes three comma-separated rationals, for degrees, minutes and
            // seconds.
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, decimalToExifDMS(Math.abs(lat)))
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef)
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, decimalToExifDMS(Math.abs(lng)))
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef)

            // Write Altitude in meters (converted to rational: altitude * 1000 / 1000)
            val altRef = if (metadata.altitudeMeters >= 0) "0" else "1"
            // The reference is "0" for above sea level and "1" for below. The magnitude is a
            // rational with denominator 1000, truncated: 12.3456 m becomes "12345/1000".
            val absAlt = Math.abs(metadata.altitudeMeters)
            val altRational = "${(absAlt * 1000).toInt()}/1000"
            exifInterface.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, altRational)
            exifInterface.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altRef)

            // GPS date/time stamps in UTC, DateTime in local time
            val date = Date(timestamp)
            // The GPS date and time stamps are formatted in UTC, so near midnight they can fall on
            // a different day than the local DATETIME.
            val gpsDateFormat = SimpleDateFormat("yyyy:MM:dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val gpsTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // No time zone is set here, so DATETIME uses the device's default zone. Locale.US
            // keeps the digits ASCII.
            val dateTimeFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)

            exifInterface.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateFormat.format(date))
            exifInterface.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimeFormat.format(date))
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTimeFormat.format(date))

            // Populate User Comment with the hardware telemetry payload
            val telemetryComment = HardwareProvider.generateFullHardwareTelemetry(metadata, userComment)
            // The user comment field carries whatever HardwareProvider builds from the metadata
            // and the caller's comment.
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, telemetryComment)

            // The attributes set above exist only in memory until this call rewrites the file. An
            // exception before this point leaves the file unchanged.
            exifInterface.saveAttributes()
        } catch (e: Exception) {
            // The stack trace is printed and the method returns normally.
            e.printStackTrace()
        }
    }

    /**
     * Expects a non-negative value, since the caller passes abs(lat) or abs(lng). Degrees and
     * minutes are truncated, and the remainder carries into the next unit.
     */
    private fun decimalToExifDMS(decimal: Double): String {
        val degrees = decimal.toInt()
        // Example: 37.7749 gives 37 degrees and 0.7749 × 60 = 46.494 minutes, so 46 minutes and
        // 0.494 × 60 ≈ 29.64 seconds.
        val minutesRaw = (decimal - degrees) * 60
        val minutes = minutesRaw.toInt()
        val seconds = (minutesRaw - minutes) * 60
        
        // Seconds are written as a rational with denominator 1000
        val secondsRational = (seconds * 1000).toInt().toString() + "/1000"
        // Seconds are truncated to thousandths, so the example yields roughly
        // "37/1,46/1,29640/1000". Float error can shift the last digit down by one.
        return "$degrees/1,$minutes/1,$secondsRational"
    }
}
