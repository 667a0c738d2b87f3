/*
 * Places the stamp on the photo, each with a user-facing label.
 */
package com.example.model

enum class StampPosition(val displayName: String) {
    BOTTOM_FULL("Bottom (Banner)"),
    BOTTOM_LEFT("Bottom Left"),
    BOTTOM_RIGHT("Bottom Right"),
    TOP_FULL("Top (Banner)")
}
