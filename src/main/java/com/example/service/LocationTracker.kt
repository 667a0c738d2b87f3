/*
 * Keeps one LiveMetadata state flow current with location, heading, orientation, pressure,
 * battery, address and weather values for observers. startTracking first reports any last-known
 * fixes, then asks for one current fix, then registers continuous fused updates and framework GPS
 * and network listeners in parallel. Every fix from any of these sources goes through
 * handleLocation, which writes the coordinates at once and then launches reverse geocoding and,
 * after a large enough move, a weather fetch; each of these later merges its own fields into the
 * same flow. stopTracking unregisters the listeners; sensor code pushes heading and orientation
 * through the update methods.
 */
package com.example.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.model.LiveMetadata
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The scope runs the geocoding and weather coroutines, so cancelling it also stops any that are
 * still in flight.
 */
class LocationTracker(
    private val context: Context,
    private val scope: CoroutineScope
) {

    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private val weatherService = WeatherService()

    /**
     * Read once at construction; only the battery fields are refreshed later, on every location
     * fix.
     */
    private val hardwareSnapshot = HardwareProvider.getHardwareSnapshot(context)

    /**
     * Starts with isGpsActive false; handleLocation uses that flag to tell whether any real fix
     * has arrived yet.
     */
    private val _metadataFlow = MutableStateFlow(
        LiveMetadata(
            isGpsActive = false,
            deviceModel = hardwareSnapshot.deviceModel,
            deviceManufacturer = hardwareSnapshot.deviceManufacturer,
            deviceBrand = hardwareSnapshot.deviceBrand,
            deviceBoard = hardwareSnapshot.deviceBoard,
            deviceHardware = hardwareSnapshot.deviceHardware,
            osVersion = hardwareSnapshot.osVersion,
            cpuAbi = hardwareSnapshot.cpuAbi,
            cpuCores = hardwareSnapshot.cpuCores,
            batteryPercent = hardwareSnapshot.batteryPercent,
            batteryStatus = hardwareSnapshot.batteryStatus,
            batteryTempC = hardwareSnapshot.batteryTempC,
            totalRamMb = hardwareSnapshot.totalRamMb,
            availableRamMb = hardwareSnapshot.availableRamMb,
            cameraLens = hardwareSnapshot.cameraLens,
            cameraResolution = hardwareSnapshot.cameraResolution,
            cameraFocalLength = hardwareSnapshot.cameraFocalLength,
            cameraAperture = hardwareSnapshot.cameraAperture
        )
    )
    val metadataFlow: StateFlow<LiveMetadata> = _metadataFlow.asStateFlow()

    /**
     * A reference to each registered callback or listener is kept so the exact same object can be
     * passed back when removing updates.
     */
    private var fusedCallback: LocationCallback? = null
    private var frameworkGpsListener: LocationListener? = null
    private var frameworkNetworkListener: LocationListener? = null
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Stays null until the first fix, and that null is what forces a weather fetch on the first
     * fix whatever the distance moved.
     */
    private var weatherUpdateJob: Job? = null
    /**
     * Both start at 0.0, so the first real fix is far from this point in degrees.
     */
    private var lastWeatherLat = 0.0
    private var lastWeatherLon = 0.0

    /**
     * Either permission is enough, so a coarse-only grant still lets tracking start.
     */
    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Returns false when the system gives no LocationManager; otherwise true if either the GPS or
     * the network provider is on.
     */
    fun isLocationServiceEnabled(): Boolean {
        val lm = locationManager ?: return false
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gpsEnabled || netEnabled
    }

    @SuppressLint("MissingPermission")
    fun startTracking() {
        // Without permission nothing is registered, so startTracking has to be called again once
        // the user grants it.
        if (!hasLocationPermission()) {
            Log.w("LocationTracker", "Location permission not granted yet")
            return
        }

        // Cached fixes come first, so the flow gets a value before any new fix is computed.
        queryImmediateLastKnown()

        // Try to grab immediate current high-accuracy location quickly
        try {
            val task = fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            // The balanced-power request runs only when the high-accuracy call fails; a success
            // that returns a null location does not trigger it.
            task.addOnSuccessListener { location ->
                if (location != null) handleLocation(location)
            }.addOnFailureListener {
                // Fallback to balanced power priority
                val balancedTask = fusedClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                balancedTask.addOnSuccessListener { loc ->
                    if (loc != null) handleLocation(loc)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // High-frequency continuous updates from the fused location provider
        try {
            // Removes any earlier callback first, so calling startTracking twice does not leave an
            // old callback registered after its reference is overwritten.
            stopFusedTracking()
            // Asks for a fix about every 1500 ms, accepts fixes as often as every 800 ms, and sets
            // no minimum distance, so fixes arrive even when the device is still.
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 1500L
            )
                .setMinUpdateIntervalMillis(800L)
                .setMinUpdateDistanceMeters(0f)
                .build()

            fusedCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    locationResult.lastLocation?.let { handleLocation(it) }
                }
            }
            // Callbacks are delivered on the main looper, so handleLocation runs on the main
            // thread for these updates.
            fusedClient.requestLocationUpdates(
                locationRequest,
                fusedCallback!!,
                Looper.getMainLooper()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Also register standard framework listeners for redundant high frequency updates (both Fused and standard in parallel)
        registerFrameworkListeners()
    }

    @SuppressLint("MissingPermission")
    private fun queryImmediateLastKnown() {
        if (!hasLocationPermission()) return
        // Only enabled GPS and network providers are queried, plus the passive provider.
        var best: Location? = null
        // Check framework providers
        try {
            val providers = listOf(
                if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) LocationManager.GPS_PROVIDER else null,
                if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) LocationManager.NETWORK_PROVIDER else null,
                LocationManager.PASSIVE_PROVIDER
            ).filterNotNull()

            for (provider in providers) {
                val loc = locationManager?.getLastKnownLocation(provider)
                // A later provider's fix replaces the current best if it is more accurate or
                // newer. Example: GPS at 10 m and time 100, then network at 30 m and time 200,
                // gives the network fix because it is newer.
                if (loc != null && (best == null || loc.accuracy < best.accuracy || loc.time > best.time)) {
                    best = loc
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (best != null) handleLocation(best)

        // Check Fused last location
        try {
            // This result arrives asynchronously and may replace the framework fix already handled
            // above.
            fusedClient.lastLocation.addOnSuccessListener { last ->
                if (last != null) handleLocation(last)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerFrameworkListeners() {
        if (!hasLocationPermission()) return
        val lm = locationManager ?: return

        // Clears earlier listeners for the same reason the fused callback is cleared before a new
        // request.
        stopFrameworkTracking()

        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                frameworkNetworkListener = LocationListener { loc -> handleLocation(loc) }
                // Network updates are asked for every 2000 ms, GPS updates below every 1500 ms. A
                // provider that is disabled at this moment gets no listener until this method runs
                // again.
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    2000L,
                    0f,
                    frameworkNetworkListener!!,
                    Looper.getMainLooper()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                frameworkGpsListener = LocationListener { loc -> handleLocation(loc) }
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1500L,
                    0f,
                    frameworkGpsListener!!,
                    Looper.getMainLooper()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopFusedTracking() {
        fusedCallback?.let {
            fusedClient.removeLocationUpdates(it)
            fusedCallback = null
        }
    }

    private fun stopFrameworkTracking() {
        frameworkNetworkListener?.let {
            // A failed removal is ignored, and the field is still cleared, so stopping can always
            // be repeated.
            try { locationManager?.removeUpdates(it) } catch (e: Exception) { }
            frameworkNetworkListener = null
        }
        frameworkGpsListener?.let {
            try { locationManager?.removeUpdates(it) } catch (e: Exception) { }
            frameworkGpsListener = null
        }
    }

    /**
     * Cancels any weather fetch in progress but does not cancel reverse-geocoding coroutines that
     * were already launched.
     */
    fun stopTracking() {
        stopFusedTracking()
        stopFrameworkTracking()
        weatherUpdateJob?.cancel()
    }

    fun updateAzimuth(azimuth: Float, cardinal: String) {
        _metadataFlow.value = _metadataFlow.value.copy(
            azimuthDegrees = azimuth,
            headingCardinal = cardinal
        )
    }

    /**
     * A null argument keeps the stored value, so a caller can update only pitch, only roll or only
     * pressure.
     */
    fun updateHardwareAndSensors(pitch: Float? = null, roll: Float? = null, pressure: Float? = null) {
        val current = _metadataFlow.value
        _metadataFlow.value = current.copy(
            pitchDegrees = pitch ?: current.pitchDegrees,
            rollDegrees = roll ?: current.rollDegrees,
            barometricPressureHpa = pressure ?: current.barometricPressureHpa
        )
    }

    private fun handleLocation(loc: Location) {
        // A fix at exactly 0.0, 0.0 is dropped as if it were no fix.
        if (loc.latitude == 0.0 && loc.longitude == 0.0) return

        val currentState = _metadataFlow.value
        // Address fields are the San Francisco sample placeholders until the first fix
        val isSampleDefault = !currentState.isGpsActive

        // Speed in m/s times 3.6 gives km/h; for example, 10 m/s becomes 36 km/h. Without a speed
        // reading, the previous value is kept.
        val speedKmh = if (loc.hasSpeed()) loc.speed * 3.6f else currentState.speedKmh
        // The first, second and third values of the result fill the battery percent, status and
        // temperature fields in that order.
        val batteryInfo = HardwareProvider.getBatteryInfo(context)

        _metadataFlow.value = currentState.copy(
            latitude = loc.latitude,
            longitude = loc.longitude,
            altitudeMeters = if (loc.hasAltitude()) loc.altitude else currentState.altitudeMeters,
            accuracyMeters = if (loc.hasAccuracy()) loc.accuracy else currentState.accuracyMeters,
            speedKmh = speedKmh,
            batteryPercent = batteryInfo.first,
            batteryStatus = batteryInfo.second,
            batteryTempC = batteryInfo.third,
            isGpsActive = true,
            // Fallback if on default sample location
            address = if (isSampleDefault) String.format(Locale.US, "%.5f, %.5f", loc.latitude, loc.longitude) else currentState.address,
            locality = if (isSampleDefault) "" else currentState.locality,
            city = if (isSampleDefault) "" else currentState.city,
            state = if (isSampleDefault) "" else currentState.state,
            country = if (isSampleDefault) "" else currentState.country
        )

        // Asynchronously Reverse Geocode
        scope.launch(Dispatchers.IO) {
            // A geocode is launched for every fix, and results can finish out of order; the last
            // one to finish sets the address.
            reverseGeocode(loc.latitude, loc.longitude)
        }

        // Fetch weather only if moved significantly (more than 0.05 degrees roughly 5km)
        val distanceMoved = hypot(loc.latitude - lastWeatherLat, loc.longitude - lastWeatherLon)
        // The distance is plain Euclidean distance in degrees. Example: from 37.77, -122.42 to
        // 37.80, -122.45 it is hypot(0.03, 0.03), about 0.042, which is not over 0.05, so no fetch
        // is made.
        if (distanceMoved > 0.05 || weatherUpdateJob == null) {
            lastWeatherLat = loc.latitude
            lastWeatherLon = loc.longitude

            weatherUpdateJob?.cancel()
            // lastWeatherLat/Lon are updated before the fetch completes, so a failed fetch is not
            // retried until the next large move; the weather shown until then stays as it was.
            weatherUpdateJob = scope.launch {
                // A null result leaves the previous weather fields unchanged.
                val weatherData = weatherService.fetchWeather(loc.latitude, loc.longitude) ?: return@launch
                _metadataFlow.value = _metadataFlow.value.copy(
                    temperatureC = weatherData.temperatureC,
                    weatherCondition = weatherData.weatherCondition,
                    humidityPercent = weatherData.humidityPercent,
                    windSpeedKmh = weatherData.windSpeedKmh
                )
            }
        }
    }

    /**
     * Every path returns Unit; results are written to the flow, not returned.
     */
    private suspend fun reverseGeocode(lat: Double, lon: Double): Unit = withContext(Dispatchers.IO) {
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // On API 33 and later the listener form is used, and the method returns right away
            // without waiting for it. Its results come through the callback, and only exceptions
            // thrown while starting the request reach the catch below.
            val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // async version
                geocoder.getFromLocation(lat, lon, 1) { list ->
                    if (list.isNotEmpty()) {
                        applyAddress(list[0])
                    }
                }
                return@withContext
            } else {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(lat, lon, 1)
            }

            if (!addresses.isNullOrEmpty()) {
                applyAddress(addresses[0])
            }
        } catch (e: Exception) {
            // Fallback to coordinates if geocoding fails
            val current = _metadataFlow.value
            // Coordinates are written only when no address exists yet, so a failed lookup never
            // replaces an address that was resolved earlier.
            if (current.address.isBlank()) {
                _metadataFlow.value = current.copy(
                    address = String.format(Locale.US, "%.5f, %.5f", lat, lon)
                )
            }
        }
    }

    private fun applyAddress(addr: Address) {
        // Each field falls back through the chain shown and ends with an empty string, so none of
        // them is ever null.
        val thoroughfare = addr.thoroughfare ?: addr.subThoroughfare ?: addr.featureName ?: ""
        // Prefers the sub-locality, so when the Address has no sub-locality, locality and city can
        // hold the same value.
        val locality = addr.subLocality ?: addr.locality ?: ""
        val city = addr.locality ?: addr.subAdminArea ?: ""
        val state = addr.adminArea ?: ""
        val country = addr.countryName ?: ""
        val postalCode = addr.postalCode ?: ""

        // Prefer the first address line, otherwise join the non-blank parts
        val fullAddress = if (addr.maxAddressLineIndex >= 0) {
            // maxAddressLineIndex is -1 when the Address has no lines, and only then are the parts
            // joined.
            addr.getAddressLine(0)
        } else {
            listOfNotNull(
                thoroughfare.takeIf { it.isNotBlank() },
                locality.takeIf { it.isNotBlank() },
                city.takeIf { it.isNotBlank() },
                state.takeIf { it.isNotBlank() },
                country.takeIf { it.isNotBlank() }
            ).joinToString(", ")
        }

        // Called off the main thread, so the copy is applied atomically against newer fixes.
        _metadataFlow.update { it.copy(
            address = fullAddress.ifBlank { latLonShort(addr.latitude, addr.longitude) },
            locality = locality,
            city = city,
            state = state,
            country = country,
            postalCode = postalCode
        ) }
    }

    /**
     * Uses four decimals, where handleLocation uses five; 37.774929 becomes 37.7749. Locale.US
     * keeps a dot as the decimal separator in every default locale.
     */
    private fun latLonShort(lat: Double, lon: Double): String {
        return String.format(Locale.US, "%.4f, %.4f", lat, lon)
    }
}
