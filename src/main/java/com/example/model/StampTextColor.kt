/*
 * Text color presets, each with a label and a color value held as a Long, since values like
 * 0xFFFFFFFF are too large for Int.
 */
package com.example.model

enum class StampTextColor(val displayName: String, val colorHex: Long) {
    WHITE("Classic White", 0xFFFFFFFF),
    GOLD_YELLOW("Signal Gold", 0xFFFACC15),
    CYAN_NEON("Cyber Cyan", 0xFF38BDF8),
    NEON_GREEN("Surveyor Green", 0xFF4ADE80),
    VIBRANT_ORANGE("High-Vis Orange", 0xFFFB923C)
}
