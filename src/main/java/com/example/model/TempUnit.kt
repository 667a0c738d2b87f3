/*
 * Temperature units, each holding the symbol shown with a value.
 */
package com.example.model

enum class TempUnit(val symbol: String) {
    CELSIUS("°C"),
    FAHRENHEIT("°F")
}
