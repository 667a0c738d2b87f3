/*
 * Clock styles; the labels show sample times, not format pattern strings.
 */
package com.example.model

enum class TimeFormatPattern(val displayName: String) {
    H24("24-Hour (14:30:15)"),
    H12("12-Hour AM/PM (02:30:15 PM)")
}
