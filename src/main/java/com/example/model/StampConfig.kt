/*
 * Holds every setting for a photo stamp in one immutable value: template and position, which items
 * to show, how coordinates, temperature, altitude, date and time are formatted, and the
 * background, text color, scale and opacity. Because it is a data class, changing a setting means
 * making a new instance with copy(), and equality compares all fields.
 */
package com.example.model

/**
 * With no arguments, every show flag is on except showDeviceMetadata; the constructor does no
 * checks, so opacity is stored as given.
 */
data class StampConfig(
    val template: StampTemplate = StampTemplate.CLASSIC_MAP,
    val position: StampPosition = StampPosition.BOTTOM_FULL,
    
    // Overlay Visibility Toggles
    val showMapThumbnail: Boolean = true,
    val mapType: MapTileType = MapTileType.SATELLITE,
    val showCoordinates: Boolean = true,
    val showAddress: Boolean = true,
    val showDateTime: Boolean = true,
    val showWeather: Boolean = true,
    val showAltitude: Boolean = true,
    val showCompass: Boolean = true,
    val showAccuracy: Boolean = true,
    val showDeviceMetadata: Boolean = false,
    val showSensors: Boolean = true,
    val showCustomNote: Boolean = true,
    val customNote: String = "GPS Survey",
    
    // Formatted preferences
    val coordFormat: CoordFormat = CoordFormat.DMS,
    val tempUnit: TempUnit = TempUnit.CELSIUS,
    val altitudeUnit: AltitudeUnit = AltitudeUnit.METERS,
    val dateFormat: DateFormatPattern = DateFormatPattern.YYYY_MM_DD,
    val timeFormat: TimeFormatPattern = TimeFormatPattern.H24,
    
    // Appearance
    val bgStyle: BackgroundStyle = BackgroundStyle.DARK_TRANSLUCENT,
    val textColor: StampTextColor = StampTextColor.WHITE,
    val scale: StampScale = StampScale.NORMAL,
    val opacity: Float = 0.85f,
    val touchToFocus: Boolean = true
)
