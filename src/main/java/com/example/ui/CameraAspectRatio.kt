/*
 * Pairs each aspect ratio label with its width-over-height value as a float.
 */
package com.example.ui

enum class CameraAspectRatio(val displayName: String, val ratio: Float) {
    RATIO_4_3("4:3", 4f / 3f),
    RATIO_16_9("16:9", 16f / 9f),
    RATIO_1_1("1:1", 1f) // Square aspect ratio
}
