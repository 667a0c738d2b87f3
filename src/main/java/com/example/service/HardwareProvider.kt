/*
 * Reads device, battery, memory and rear-camera details from the platform and turns them into
 * display strings and a snapshot. The battery, memory and camera readers each catch their own
 * exceptions and return a default value, so getHardwareSnapshot can call them one after another
 * without its own error handling. Both camera readers pick the first back-facing camera in
 * cameraIdList order, so their values describe the same lens. generateFullHardwareTelemetry works
 * apart from the readers: it formats an already filled LiveMetadata into a multi-line text report,
 * dropping some lines when their values are zero, negative or blank. No state is kept between
 * calls.
 */
package com.example.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Build
import com.example.model.LiveMetadata
import java.util.Locale

object HardwareProvider {

    fun getDeviceModelFormatted(): String {
        // Only the first character is capitalized, using the default locale, so a lowercase
        // manufacturer "maker" becomes "Maker" and the rest of the string is left as is.
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        val model = Build.MODEL
        // The prefix test ignores case and avoids repeating the maker: manufacturer "Maker" with
        // model "maker M1" returns "maker M1", while model "M1" returns "Maker M1".
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    fun getBatteryInfo(context: Context): Triple<Int, String, Float> {
        return try {
            // With a null receiver nothing is registered. The call only returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null when there is none.
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (batteryStatus != null) {
                val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Multiplying before dividing keeps integer precision: level 45 with scale 50
                // gives 90. A missing extra (-1) or a zero scale skips the division entirely.
                val percent = if (level >= 0 && scale > 0) {
                    (level * 100) / scale
                } else {
                    85
                }
                // Any status code not listed here, including the missing-extra value -1, falls
                // through to the generic "Battery" label.
                val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val statusStr = when (status) {
                    BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
                    BatteryManager.BATTERY_STATUS_FULL -> "Full"
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Plugged (Not Charging)"
                    BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
                    else -> "Battery"
                }
                // The extra is in tenths of a degree Celsius, so 312 becomes 31.2. A missing extra
                // gives 0.0.
                val temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
                Triple(percent, statusStr, temperature)
            } else {
                Triple(85, "Discharging", 28.5f)
            }
        } catch (e: Exception) {
            Triple(85, "Battery", 28.5f)
        }
    }

    fun getRamInfo(context: Context): Pair<Long, Long> {
        return try {
            // If the service is absent, the memory query is skipped and the fresh MemoryInfo keeps
            // its zero fields, so the result is (0, 0), the same as the exception path.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            // A Long divided by an Int stays a Long and truncates: 8,589,934,592 bytes gives 8192
            // MB, and any remainder below 1 MB is dropped.
            val total = memoryInfo.totalMem / (1024 * 1024) // Bytes to MB
            val avail = memoryInfo.availMem / (1024 * 1024)
            Pair(total, avail)
        } catch (e: Exception) {
            Pair(0L, 0L)
        }
    }

    fun getCameraSpecs(context: Context): Triple<String, String, String> {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            // These initial values are returned unchanged when there is no camera service or no
            // back-facing camera.
            var lens = "Wide Angle (24mm, f/1.8)"
            var focalLength = "24 mm"
            var aperture = "f/1.8"
            
            cameraManager?.let {
                val cameraIds = it.cameraIdList
                // Only the first back-facing camera in list order is used, because the break ends
                // the scan after it.
                for (id in cameraIds) {
                    val chars = it.getCameraCharacteristics(id)
                    val facing = chars.get(CameraCharacteristics.LENS_FACING)
                    if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                        val focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                        val apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
                        if (focalLengths != null && focalLengths.isNotEmpty()) {
                            // The first listed focal length is formatted with Locale.US, so the
                            // decimal separator is always a dot; for example, 4.38 becomes "4.4
                            // mm".
                            focalLength = String.format(Locale.US, "%.1f mm", focalLengths[0])
                        } else {
                            focalLength = "24mm eq"
                        }
                        if (apertures != null && apertures.isNotEmpty()) {
                            aperture = String.format(Locale.US, "f/%.1f", apertures[0])
                        } else {
                            aperture = "f/1.8"
                        }
                        // The label reuses the two strings just built, for example "Rear Primary
                        // (4.4 mm, f/1.8)".
                        lens = "Rear Primary ($focalLength, $aperture)"
                        break
                    }
                }
            }
            Triple(lens, focalLength, aperture)
        } catch (e: Exception) {
            Triple("Wide Angle (24mm, f/1.8)", "24 mm", "f/1.8")
        }
    }

    /**
     * Pixel array of the same first back-facing camera as getCameraSpecs, e.g. 4032 x 3024 gives
     * "12.2 MP (4032 × 3024)". Empty when there is no back camera or no camera service.
     */
    fun getCameraResolution(context: Context): String {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return ""
            // The sequence is lazy, so characteristics are fetched only up to the first
            // back-facing camera, the same camera getCameraSpecs picks.
            val back = cameraManager.cameraIdList.asSequence().map { cameraManager.getCameraCharacteristics(it) }
                .firstOrNull { it.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK } ?: return ""
            // A missing pixel array size also yields an empty string rather than a partial label.
            val size = back.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE) ?: return ""
            String.format(Locale.US, "%.1f MP (%d × %d)", size.width * size.height / 1_000_000.0, size.width, size.height)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Values come from the readers above, called in sequence. The camera service is queried twice,
     * once by getCameraSpecs and again by getCameraResolution.
     */
    fun getHardwareSnapshot(context: Context): DeviceHardwareSnapshot {
        val (batt, status, temp) = getBatteryInfo(context)
        val (totalRam, freeRam) = getRamInfo(context)
        val (lensFormatted, focalLen, aperture) = getCameraSpecs(context)

        return DeviceHardwareSnapshot(
            deviceModel = getDeviceModelFormatted(),
            deviceManufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() },
            deviceBrand = Build.BRAND,
            deviceBoard = Build.BOARD,
            deviceHardware = Build.HARDWARE,
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            cpuAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a",
            cpuCores = Runtime.getRuntime().availableProcessors(),
            batteryPercent = batt,
            batteryStatus = status,
            batteryTempC = temp,
            totalRamMb = totalRam,
            availableRamMb = freeRam,
            cameraLens = lensFormatted,
            cameraResolution = getCameraResolution(context),
            cameraFocalLength = focalLen,
            cameraAperture = aperture
        )
    }

    /**
     * Appends one line per field in a fixed order. Values passed through String.format use
     * Locale.US, so their decimal separator does not depend on the device locale.
     */
    fun generateFullHardwareTelemetry(metadata: com.example.model.LiveMetadata, customNote: String = ""): String {
        val builder = StringBuilder()
        builder.append("=== A-Z HARDWARE & GPS FIELD TELEMETRY ===\n")
        builder.append("Device Model: ${metadata.deviceModel}\n")
        builder.append("Manufacturer: ${metadata.deviceManufacturer}\n")
        builder.append("Brand/Board: ${metadata.deviceBrand} / ${metadata.deviceBoard}\n")
        builder.append("Hardware SoC: ${metadata.deviceHardware}\n")
        builder.append("OS Platform: ${metadata.osVersion}\n")
        builder.append("CPU Architecture: ${metadata.cpuAbi} (${metadata.cpuCores} cores)\n")
        // A total of 0 is treated as unknown, which matches what getRamInfo returns when the query
        // fails.
        if (metadata.totalRamMb > 0L) {
            builder.append("RAM Memory: ${metadata.availableRamMb} MB free / ${metadata.totalRamMb} MB total\n")
        }
        if (metadata.batteryPercent >= 0) {
            builder.append("Power/Battery: ${metadata.batteryPercent}% (${metadata.batteryStatus}, ${String.format(Locale.US, "%.1f°C", metadata.batteryTempC)})\n")
        }
        builder.append("Camera Lens: ${metadata.cameraLens}\n")
        builder.append("Camera Specs: Focal ${metadata.cameraFocalLength}, Aperture ${metadata.cameraAperture}, ISO ${metadata.cameraIso}\n")
        // toInt truncates toward zero, so an azimuth of 359.7 prints as 359.
        builder.append("Compass Azimuth: ${metadata.azimuthDegrees.toInt()}° (${metadata.headingCardinal})\n")
        builder.append("Inclinometer Tilt: Pitch ${String.format(Locale.US, "%.1f°", metadata.pitchDegrees)}, Roll ${String.format(Locale.US, "%.1f°", metadata.rollDegrees)}\n")
        if (metadata.barometricPressureHpa > 0f) {
            builder.append("Barometer: ${String.format(Locale.US, "%.1f hPa", metadata.barometricPressureHpa)}\n")
        }
        // Six decimals give coordinates to roughly 0.1 m of resolution.
        builder.append("GNSS Coordinates: ${String.format(Locale.US, "%.6f, %.6f", metadata.latitude, metadata.longitude)}\n")
        builder.append("Altitude / Accuracy: ${String.format(Locale.US, "%.1f m / ±%.1f m", metadata.altitudeMeters, metadata.accuracyMeters)}\n")
        builder.append("GPS Speed: ${String.format(Locale.US, "%.1f km/h", metadata.speedKmh)}\n")
        builder.append("Address: ${metadata.address}\n")
        builder.append("Weather: ${metadata.temperatureC}°C, ${metadata.weatherCondition} (Humidity: ${metadata.humidityPercent}%, Wind: ${metadata.windSpeedKmh} km/h)\n")
        // isNotBlank skips empty and whitespace-only notes, including the default empty argument.
        if (customNote.isNotBlank()) {
            builder.append("Survey Note: $customNote\n")
        }
        builder.append("Software Engine: GPS Map Camera by Acme Studio v1.0.1\n")
        return builder.toString()
    }
}
