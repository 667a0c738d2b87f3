/*
 * Two altitude units, each with its short display symbol.
 */
package com.example.model

enum class AltitudeUnit(val symbol: String) { 
    METERS("m"), 
    FEET("ft") 
}
