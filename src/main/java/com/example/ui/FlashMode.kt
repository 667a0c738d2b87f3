package com.example.ui

/**
 * iconName is a plain label string for each mode.
 */
enum class FlashMode(val iconName: String) {
    AUTO("Auto"),
    ON("On"),
    OFF("Off")
}
