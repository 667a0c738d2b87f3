/*
 * One weather reading: Celsius temperature, condition label, humidity percent and wind speed in
 * km/h.
 */
package com.example.service

data class WeatherResult(
    val temperatureC: Float,
    val weatherCondition: String,
    val humidityPercent: Int,
    val windSpeedKmh: Float
)
