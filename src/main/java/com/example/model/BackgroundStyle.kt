/*
 * Five background styles, each paired with a human-readable display name.
 */
package com.example.model

enum class BackgroundStyle(val displayName: String) {
    DARK_TRANSLUCENT("Dark Glass"),
    SOLID_BLACK("Solid Black"),
    FROSTED_LIGHT("Light Glass"),
    OUTLINE_BORDER("Border Outline"),
    NO_BACKGROUND("Clean Overlay (Text Shadows)")
}
