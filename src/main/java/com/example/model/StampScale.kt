/*
 * Size presets with a label and a scaleFactor, where NORMAL is 1.0.
 */
package com.example.model

enum class StampScale(val displayName: String, val scaleFactor: Float) {
    COMPACT("Compact", 0.85f),
    NORMAL("Normal", 1.0f),
    LARGE("Large", 1.2f)
}
