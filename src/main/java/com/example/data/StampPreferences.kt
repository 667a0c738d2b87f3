/*
 * Persists the camera stamp's settings in a private SharedPreferences file and publishes the
 * current settings as a StateFlow. loadConfig reads every setting, falling back to a fixed default
 * for any key that is absent or holds an unrecognised name. saveConfig writes every setting back
 * and then pushes the same object into the flow, so observers see the change without re-reading
 * storage. Enum settings are stored as their constant names and numeric or boolean settings as
 * their native preference types, and both methods must use matching keys.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences

import com.example.model.AltitudeUnit
import com.example.model.BackgroundStyle
import com.example.model.CoordFormat
import com.example.model.DateFormatPattern
import com.example.model.MapTileType
import com.example.model.StampConfig
import com.example.model.StampPosition
import com.example.model.StampScale
import com.example.model.StampTemplate
import com.example.model.StampTextColor
import com.example.model.TempUnit
import com.example.model.TimeFormatPattern

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads and writes the stamp settings, and exposes the latest saved value to observers.
 */
class StampPreferences(context: Context) {
    /**
     * Must stay declared above the flow field, because that field's initializer calls loadConfig,
     * which reads prefs during construction.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("gps_camera_stamp_prefs", Context.MODE_PRIVATE)
    
    // State to observe changes
    private val _configFlow = MutableStateFlow(loadConfig())
    /**
     * Read-only view of the flow. It starts with the stored config and changes only through
     * saveConfig; calling loadConfig alone does not update it.
     */
    val configFlow: StateFlow<StampConfig> = _configFlow.asStateFlow()

    /**
     * Builds a StampConfig from storage, never returning null. Every missing key yields its
     * default. For example, a fresh install gives CLASSIC_MAP, BOTTOM_FULL, SATELLITE, DMS,
     * CELSIUS, METERS and 0.85 opacity.
     */
    fun loadConfig(): StampConfig {
        // Matches the stored string against each constant's name. If no constant matches, for
        // example "OLD_NAME" left from an earlier set of constants, find returns null and the
        // Elvis operator falls back to CLASSIC_MAP. The same pattern repeats for every enum
        // setting below.
        val template = StampTemplate.entries.find { 
            it.name == prefs.getString("template", StampTemplate.CLASSIC_MAP.name) 
        } ?: StampTemplate.CLASSIC_MAP
        
        val position = StampPosition.entries.find { 
            it.name == prefs.getString("position", StampPosition.BOTTOM_FULL.name) 
        } ?: StampPosition.BOTTOM_FULL
        
        val showMapThumbnail = prefs.getBoolean("showMapThumbnail", true)
        val mapType = MapTileType.entries.find { 
            it.name == prefs.getString("mapType", MapTileType.SATELLITE.name) 
        } ?: MapTileType.SATELLITE
        
        val showCoordinates = prefs.getBoolean("showCoordinates", true)
        val showAddress = prefs.getBoolean("showAddress", true)
        val showDateTime = prefs.getBoolean("showDateTime", true)
        val showWeather = prefs.getBoolean("showWeather", true)
        val showAltitude = prefs.getBoolean("showAltitude", true)
        val showCompass = prefs.getBoolean("showCompass", true)
        val showAccuracy = prefs.getBoolean("showAccuracy", true)
        val showCustomNote = prefs.getBoolean("showCustomNote", true)
        
        // The Elvis operator covers a null return from getString, so customNote is never null.
        val customNote = prefs.getString("customNote", "GPS Field Survey") ?: "GPS Field Survey"
        
        val coordFormat = CoordFormat.entries.find { 
            it.name == prefs.getString("coordFormat", CoordFormat.DMS.name) 
        } ?: CoordFormat.DMS
        
        val tempUnit = TempUnit.entries.find { 
            it.name == prefs.getString("tempUnit", TempUnit.CELSIUS.name) 
        } ?: TempUnit.CELSIUS
        
        val altitudeUnit = AltitudeUnit.entries.find { 
            it.name == prefs.getString("altitudeUnit", AltitudeUnit.METERS.name) 
        } ?: AltitudeUnit.METERS
        
        val dateFormat = DateFormatPattern.entries.find { 
            it.name == prefs.getString("dateFormat", DateFormatPattern.YYYY_MM_DD.name) 
        } ?: DateFormatPattern.YYYY_MM_DD
        
        val timeFormat = TimeFormatPattern.entries.find { 
            it.name == prefs.getString("timeFormat", TimeFormatPattern.H24.name) 
        } ?: TimeFormatPattern.H24
        
        val bgStyle = BackgroundStyle.entries.find { 
            it.name == prefs.getString("bgStyle", BackgroundStyle.DARK_TRANSLUCENT.name) 
        } ?: BackgroundStyle.DARK_TRANSLUCENT
        
        val textColor = StampTextColor.entries.find { 
            it.name == prefs.getString("textColor", StampTextColor.WHITE.name) 
        } ?: StampTextColor.WHITE
        
        val scale = StampScale.entries.find { 
            it.name == prefs.getString("scale", StampScale.NORMAL.name) 
        } ?: StampScale.NORMAL
        
        // Read with getFloat, so the key must have been written with putFloat. SharedPreferences
        // throws ClassCastException if the key holds another type.
        val opacity = prefs.getFloat("opacity", 0.85f)
        val touchToFocus = prefs.getBoolean("touchToFocus", true)

        return StampConfig(
            template = template,
            position = position,
            showMapThumbnail = showMapThumbnail,
            mapType = mapType,
            showCoordinates = showCoordinates,
            showAddress = showAddress,
            showDateTime = showDateTime,
            showWeather = showWeather,
            showAltitude = showAltitude,
            showCompass = showCompass,
            showAccuracy = showAccuracy,
            showCustomNote = showCustomNote,
            customNote = customNote,
            coordFormat = coordFormat,
            tempUnit = tempUnit,
            altitudeUnit = altitudeUnit,
            dateFormat = dateFormat,
            timeFormat = timeFormat,
            bgStyle = bgStyle,
            textColor = textColor,
            scale = scale,
            opacity = opacity,
            touchToFocus = touchToFocus
        )
    }

    /**
     * Writes every field under the same keys loadConfig reads, storing enums by name.
     */
    fun saveConfig(config: StampConfig) {
        prefs.edit().apply {
            putString("template", config.template.name)
            putString("position", config.position.name)
            putBoolean("showMapThumbnail", config.showMapThumbnail)
            putString("mapType", config.mapType.name)
            putBoolean("showCoordinates", config.showCoordinates)
            putBoolean("showAddress", config.showAddress)
            putBoolean("showDateTime", config.showDateTime)
            putBoolean("showWeather", config.showWeather)
            putBoolean("showAltitude", config.showAltitude)
            putBoolean("showCompass", config.showCompass)
            putBoolean("showAccuracy", config.showAccuracy)
            putBoolean("showCustomNote", config.showCustomNote)
            putString("customNote", config.customNote)
            putString("coordFormat", config.coordFormat.name)
            putString("tempUnit", config.tempUnit.name)
            putString("altitudeUnit", config.altitudeUnit.name)
            putString("dateFormat", config.dateFormat.name)
            putString("timeFormat", config.timeFormat.name)
            putString("bgStyle", config.bgStyle.name)
            putString("textColor", config.textColor.name)
            putString("scale", config.scale.name)
            putFloat("opacity", config.opacity)
            putBoolean("touchToFocus", config.touchToFocus)
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background. A loadConfig call made right after this sees the new values.
            apply()
        }
        // Updating the flow after the edit keeps observers in step with storage. The object passed
        // in is published as is, rather than being read back from storage.
        _configFlow.value = config
    }
}
