package com.example.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved stamped photo. The columns, their order and nullability match the generated Room code
 * in AppDatabase_Impl. id 0 lets Room assign the key on insert; the file fields are filled in by
 * GeoPhotoRepository when the JPEG is written.
 */
@Entity(tableName = "geo_photos")
data class GeoPhoto(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val filePath: String,
    val thumbnailPath: String? = null,
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val accuracyMeters: Float,
    val address: String,
    val locality: String,
    val city: String,
    val state: String,
    val country: String,
    val postalCode: String,
    val temperatureC: Float,
    val weatherCondition: String,
    val humidityPercent: Int,
    val windSpeedKmh: Float,
    val azimuthDegrees: Float,
    val headingCardinal: String,
    val templateName: String,
    val customNote: String,
    val width: Int = 0,
    val height: Int = 0,
    val fileSizeBytes: Long = 0L,
    val deviceModel: String,
    val deviceManufacturer: String,
    val osVersion: String,
    val batteryPercent: Int,
    val pitchDegrees: Float,
    val rollDegrees: Float,
    val speedKmh: Float,
    val cameraLens: String,
    val barometricPressureHpa: Float,
    val hardwareSummary: String
)
