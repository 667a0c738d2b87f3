/*
 * Lists the stamp layout styles, each with a short label for pickers and a one-line description of
 * what that layout shows.
 */
package com.example.model

enum class StampTemplate(val displayName: String, val description: String) {
    CLASSIC_MAP("Classic Map", "Mini-map radar on left with full coordinates, address, and weather"),
    MODERN_CARD("Modern Card", "Frosted glass card with clean badge layout and key geotags"),
    SURVEYOR_FIELD("Surveyor Field", "High-contrast technical grid with UTM coordinates, accuracy, and azimuth"),
    MINIMAL_BADGE("Minimal Badge", "Sleek compact pill with coordinates, city, and timestamp"),
    TRAVEL_JOURNAL("Travel Journal", "Aesthetic location card with prominent city, country, and weather banner"),
    /**
     * The label here is "Full Banner", not the constant's name, so anything that shows displayName
     * shows that text.
     */
    COMPACT_BANNER("Full Banner", "Full width bottom strip with all metadata and compass dial")
}
