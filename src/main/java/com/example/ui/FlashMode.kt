package com.example.ui

/**
 * label is the plain text name of each mode.
 */
enum class FlashMode(val label: String) {
    AUTO("Auto"),
    ON("On"),
    OFF("Off")
}
