/*
 * Holds one snapshot of location, weather, orientation, device and camera readings as a single
 * immutable value. Every property has a default, so callers can build an instance by naming only
 * the fields they have and make updated snapshots through copy. Equality, hashing and toString
 * come from the data class and cover every property.
 */
package com.example.model

/**
 * Location and weather fields default to fixed non-empty values, while device fields default to
 * empty strings or zero, except batteryPercent at -1 and cameraIso at 100, so a reader cannot tell
 * a default from a measured value by type alone.
 */
data class LiveMetadata(
    val latitude: Double = 37.7749,
    val longitude: Double = -122.4194,
    val altitudeMeters: Double = 38.5,
    val accuracyMeters: Float = 4.2f,
    val address: String = "100 Market St",
    val locality: String = "Financial District",
    val city: String = "San Francisco",
    val state: String = "CA",
    val country: String = "United States",
    val postalCode: String = "94105",
    val temperatureC: Float = 21.5f,
    val weatherCondition: String = "Partly Cloudy",
    val humidityPercent: Int = 58,
    val windSpeedKmh: Float = 12.0f,
    val azimuthDegrees: Float = 142.0f,
    val headingCardinal: String = "SE",
    val isGpsActive: Boolean = true,
    val isMock: Boolean = false,
    val satellitesCount: Int = 12,
    // Deep System Device Attributes
    val deviceModel: String = "",
    val deviceManufacturer: String = "",
    val deviceBrand: String = "",
    val deviceBoard: String = "",
    val deviceHardware: String = "",
    val osVersion: String = "",
    val cpuAbi: String = "",
    val cpuCores: Int = 0,
    val batteryPercent: Int = -1,
    val batteryStatus: String = "",
    val batteryTempC: Float = 0.0f,
    val totalRamMb: Long = 0L,
    val availableRamMb: Long = 0L,
    val pitchDegrees: Float = 0.0f,
    val rollDegrees: Float = 0.0f,
    val barometricPressureHpa: Float = 0.0f,
    val speedKmh: Float = 0.0f,
    // Deep Camera Attributes
    val cameraLens: String = "",
    val cameraResolution: String = "",
    val cameraFocalLength: String = "",
    val cameraAperture: String = "",
    val cameraIso: Int = 100
)
