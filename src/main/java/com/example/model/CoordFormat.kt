/*
 * Three coordinate formats, each labelled with an example of its output.
 */
package com.example.model

enum class CoordFormat(val displayName: String) { 
    DECIMAL("Decimal (37.7749° N, 122.4194° W)"), 
    DMS("DMS (37° 46' 29\" N, 122° 25' 10\" W)"), 
    UTM("UTM (10S 551123mE 4180912mN)") 
}
