package com.example.service

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WeatherService {
    /**
     * Runs the blocking HTTP call on the IO dispatcher. Network errors, parse errors and non-200
     * statuses all return null instead of propagating, so no made-up weather passes for real.
     */
    suspend fun fetchWeather(latitude: Double, longitude: Double): WeatherResult? = withContext(Dispatchers.IO) {
        try {
            // Locale.US guarantees dot decimals in the query. Coordinates are rounded to four
            // places, so 52.520008 is sent as 52.5200.
            val url = String.format(
                Locale.US,
                "%s/v1/forecast?latitude=%.4f&longitude=%.4f&current=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m",
                System.getProperty("weather.api.url", "https://api.open-meteo.com"), latitude, longitude
            )
            val connection = URL(url).openConnection() as HttpURLConnection
            // Connecting and reading each get their own 4 s limit.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.requestMethod = "GET"
            if (connection.responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = reader.readText()
                reader.close()
                // Missing keys or wrong value types make these getters throw, which also ends in
                // null.
                val json = JSONObject(response).getJSONObject("current")
                val temp = json.getDouble("temperature_2m").toFloat()
                val humidity = json.getInt("relative_humidity_2m")
                val code = json.getInt("weather_code")
                val wind = json.getDouble("wind_speed_10m").toFloat()
                val condition = mapWmoWeatherCode(code)
                return@withContext WeatherResult(temp, condition, humidity, wind)
            }
        } catch (e: Exception) {
            // Network inaccessible, rate limit, etc.
        }
        // No weather when the request fails or returns a non-200 status
        null
    }

    /**
     * Groups WMO weather codes into display labels. Any code not listed becomes "Fair".
     */
    private fun mapWmoWeatherCode(code: Int): String {
        return when (code) {
            0 -> "Clear Sky"
            1 -> "Mainly Clear"
            2 -> "Partly Cloudy"
            3 -> "Overcast"
            45, 48 -> "Foggy"
            51, 53, 55 -> "Drizzle"
            61, 63 -> "Rainy"
            65 -> "Rainy"
            66, 67 -> "Freezing Rain"
            71, 73, 75 -> "Snow Fall"
            77 -> "Snow Grains"
            80, 81, 82 -> "Rain Showers"
            85, 86 -> "Snow Showers"
            95 -> "Thunderstorm"
            96, 99 -> "Heavy Storm"
            else -> "Fair"
        }
    }
}
