/*
 * Holds the state of a GPS camera screen and its photo gallery as StateFlows that the UI collects,
 * and turns user actions into calls on the repository, the stamp preferences, the sensors and the
 * license manager. On creation it starts location and compass tracking and launches collectors
 * that push azimuth, pitch, roll and pressure readings into the location tracker, whose merged
 * stream is exposed as liveMetadata. A capture snapshots that metadata and the stamp config, draws
 * the stamp off the main thread, stores the image and a GeoPhoto row, then writes EXIF into the
 * stored file. License state comes from activation and trial checks and is republished after each
 * refresh, handshake, activation or deactivation.
 */
package com.example.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.GeoPhotoRepository
import com.example.data.StampPreferences
import com.example.model.GeoPhoto
import com.example.model.LiveMetadata
import com.example.model.StampConfig
import com.example.service.CompassSensor
import com.example.service.CoordinateFormatter
import com.example.service.LocationTracker
import com.example.service.PhotoStamper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the Application is at hand for the database, content resolver and
 * sensors; every coroutine here runs in viewModelScope and is cancelled when the view model is
 * cleared.
 */
class GpsCameraViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getInstance(application)
    private val repository = GeoPhotoRepository(application, db.geoPhotoDao())
    private val stampPrefs = StampPreferences(application)
    private val compassSensor = CompassSensor(application)
    /**
     * The tracker is given viewModelScope, so work it launches in that scope ends with this view
     * model.
     */
    private val locationTracker = LocationTracker(application, viewModelScope)
    
    /**
     * Public so the UI can read it directly; the license flows below hold copies of its values and
     * change only when a method here writes them again.
     */
    val licenseManager = com.example.license.LicenseManager(application)
    
    /**
     * Starts as Checking until refreshLicenseAndTrial, launched from init, settles it as
     * Activated, HandshakeRequired, TrialActive or TrialExpired.
     */
    private val _licenseState = MutableStateFlow<com.example.license.LicenseState>(com.example.license.LicenseState.Checking)
    val licenseState: StateFlow<com.example.license.LicenseState> = _licenseState.asStateFlow()
    
    /**
     * Seeded from the manager at construction and re-read after each refresh, handshake,
     * activation or deactivation.
     */
    private val _licenseDetails = MutableStateFlow(licenseManager.licenseDetails)
    val licenseDetails: StateFlow<com.example.license.LicenseDetails> = _licenseDetails.asStateFlow()
    
    /**
     * Set only when checkForUpdates finds an available update; dismissUpdateDialog sets it back to
     * null.
     */
    private val _updateInfo = MutableStateFlow<com.example.license.UpdateInfo?>(null)
    val updateInfo: StateFlow<com.example.license.UpdateInfo?> = _updateInfo.asStateFlow()
    
    private val _showActivationDialog = MutableStateFlow(false)
    val showActivationDialog: StateFlow<Boolean> = _showActivationDialog.asStateFlow()
    
    private val _isActivating = MutableStateFlow(false)
    val isActivating: StateFlow<Boolean> = _isActivating.asStateFlow()
    
    private val _activationError = MutableStateFlow<String?>(null)
    val activationError: StateFlow<String?> = _activationError.asStateFlow()
    
    private val _isHandshakeInProgress = MutableStateFlow(false)
    val isHandshakeInProgress: StateFlow<Boolean> = _isHandshakeInProgress.asStateFlow()
    
    private val _handshakeError = MutableStateFlow<String?>(null)
    val handshakeError: StateFlow<String?> = _handshakeError.asStateFlow()

    // Expose real-time metadata stream
    val liveMetadata: StateFlow<LiveMetadata> = locationTracker.metadataFlow

    // Expose Stamp Configuration
    val stampConfig: StateFlow<StampConfig> = stampPrefs.configFlow

    // Search Query and Gallery state
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * flatMapLatest cancels the search for the previous query as soon as a new one arrives, so
     * only results for the latest text reach the UI. WhileSubscribed(5000) keeps the search
     * running for five seconds after the last collector leaves before stopping it, and the value
     * is an empty list until the first result arrives.
     */
    val savedPhotos: StateFlow<List<GeoPhoto>> = _searchQuery
        .flatMapLatest { query ->
            repository.searchPhotos(query)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Uses the same sharing policy as savedPhotos and reads 0 until the repository emits.
     */
    val photoCount: StateFlow<Int> = repository.photoCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Camera Action State
    private val _lensFacing = MutableStateFlow(CameraSelector.LENS_FACING_BACK)
    /**
     * Holds CameraSelector lens constants, starting at the back lens; only toggleCameraFacing
     * changes it.
     */
    val lensFacing: StateFlow<Int> = _lensFacing.asStateFlow()

    /**
     * Starts at AUTO; cycleFlashMode steps AUTO to ON to OFF and back to AUTO.
     */
    private val _flashMode = MutableStateFlow(FlashMode.AUTO)
    val flashMode: StateFlow<FlashMode> = _flashMode.asStateFlow()

    private val _aspectRatio = MutableStateFlow(CameraAspectRatio.RATIO_16_9)
    val aspectRatio: StateFlow<CameraAspectRatio> = _aspectRatio.asStateFlow()

    private val _gridLinesEnabled = MutableStateFlow(false)
    val gridLinesEnabled: StateFlow<Boolean> = _gridLinesEnabled.asStateFlow()

    // Photo processing state
    private val _isCapturing = MutableStateFlow(false)
    /**
     * True while a capture or import coroutine is running; both methods reset it in finally, so it
     * is cleared even when saving throws.
     */
    val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()

    /**
     * Status text for the UI that stays set until clearUserMessage runs or a later message
     * replaces it.
     */
    private val _userMessage = MutableStateFlow<String?>(null)
    val userMessage: StateFlow<String?> = _userMessage.asStateFlow()

    // Currently selected photo
    private val _selectedPhoto = MutableStateFlow<GeoPhoto?>(null)
    val selectedPhoto: StateFlow<GeoPhoto?> = _selectedPhoto.asStateFlow()

    /**
     * Tracking starts here once; startTracking is public so the UI can start it again later.
     */
    init {
        // Start location and compass tracking
        locationTracker.startTracking()
        compassSensor.startListening()

        // Listen to compass azimuth changes and feed them to the location tracker
        viewModelScope.launch {
            // Each azimuth is paired with its cardinal label before it reaches the tracker, so
            // both are updated in one call.
            compassSensor.azimuthFlow.collect { azimuth ->
                val cardinal = CoordinateFormatter.getCardinalDirection(azimuth)
                locationTracker.updateAzimuth(azimuth, cardinal)
            }
        }

        // Feed pitch, roll and pressure readings into the location tracker
        viewModelScope.launch {
            // Pitch, roll and pressure each have their own collector and pass a single named
            // argument, so a reading from one sensor does not wait on the others.
            compassSensor.pitchFlow.collect { pitch ->
                locationTracker.updateHardwareAndSensors(pitch = pitch)
            }
        }
        viewModelScope.launch {
            compassSensor.rollFlow.collect { roll ->
                locationTracker.updateHardwareAndSensors(roll = roll)
            }
        }
        viewModelScope.launch {
            compassSensor.pressureFlow.collect { pressure ->
                locationTracker.updateHardwareAndSensors(pressure = pressure)
            }
        }
        
        // Check License and Trial Status
        refreshLicenseAndTrial()
        // Launched separately from the license check so the two run independently; with manual
        // false, finding no update shows nothing.
        checkForUpdates()
    }

    /**
     * Restarts the tracker and the compass listener together, the same pair that init starts and
     * onCleared stops.
     */
    fun startTracking() {
        locationTracker.startTracking()
        compassSensor.startListening()
    }

    /**
     * Reuses startTracking to request a new fix; the message is set right away and does not wait
     * for a location.
     */
    fun refreshLocation() {
        locationTracker.startTracking() // Triggers a re-fetch
        _userMessage.value = "Acquiring GPS location..."
    }

    fun isLocationEnabled(): Boolean {
        return locationTracker.isLocationServiceEnabled()
    }

    fun hasLocationPermission(): Boolean {
        return locationTracker.hasLocationPermission()
    }

    /**
     * Stops the tracker and compass listener that init started; the collectors reading from them
     * end with viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        locationTracker.stopTracking()
        compassSensor.stopListening()
    }

    /**
     * A new value re-runs the search through the flatMapLatest in savedPhotos.
     */
    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun selectPhoto(photo: GeoPhoto?) {
        _selectedPhoto.value = photo
    }

    /**
     * Only writes to stampPrefs; stampConfig changes when stampPrefs.configFlow emits the saved
     * value.
     */
    fun updateStampConfig(newConfig: StampConfig) {
        stampPrefs.saveConfig(newConfig)
    }

    /**
     * Any value other than the back lens becomes back, so the state stays on one of the two
     * constants.
     */
    fun toggleCameraFacing() {
        _lensFacing.value = if (_lensFacing.value == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
    }

    fun cycleFlashMode() {
        _flashMode.value = when (_flashMode.value) {
            FlashMode.AUTO -> FlashMode.ON
            FlashMode.ON -> FlashMode.OFF
            FlashMode.OFF -> FlashMode.AUTO
        }
    }

    fun toggleGridLines() {
        _gridLinesEnabled.value = !_gridLinesEnabled.value
    }

    fun setAspectRatio(ratio: CameraAspectRatio) {
        _aspectRatio.value = ratio
    }

    fun clearUserMessage() {
        _userMessage.value = null
    }

    /**
     * Processing the captured raw bitmap, stamping it, and saving it.
     */
    fun processAndSavePhoto(rawBitmap: Bitmap, onSuccess: ((Long) -> Unit)? = null) {
        // Runs in viewModelScope, so the caller returns at once; onSuccess gets the new row id
        // only after the file, the row and the EXIF have all been written.
        viewModelScope.launch {
            _isCapturing.value = true
            try {
                // Snapshot metadata and config at capture time
                val metadata = liveMetadata.value
                val config = stampConfig.value
                // One timestamp is used for the stamp, the row and the EXIF, so all three show the
                // same time.
                val now = System.currentTimeMillis()

                // 1. Draw the overlay on the bitmap on a background thread
                val stampedBitmap = withContext(Dispatchers.IO) {
                    // Stamping runs on the IO dispatcher because drawing onto a full-size bitmap
                    // is blocking work.
                    PhotoStamper.stampPhoto(rawBitmap, metadata, config, now)
                }

                // 2. Map captured active metadata into a GeoPhoto Entity
                val geoPhoto = GeoPhoto(
                    filePath = "",
                    timestamp = now,
                    latitude = metadata.latitude,
                    longitude = metadata.longitude,
                    altitudeMeters = metadata.altitudeMeters,
                    accuracyMeters = metadata.accuracyMeters,
                    address = metadata.address,
                    locality = metadata.locality,
                    city = metadata.city,
                    state = metadata.state,
                    country = metadata.country,
                    postalCode = metadata.postalCode,
                    temperatureC = metadata.temperatureC,
                    weatherCondition = metadata.weatherCondition,
                    humidityPercent = metadata.humidityPercent,
                    windSpeedKmh = metadata.windSpeedKmh,
                    azimuthDegrees = metadata.azimuthDegrees,
                    headingCardinal = metadata.headingCardinal,
                    templateName = config.template.displayName,
                    customNote = if (config.showCustomNote) config.customNote else "",
                    deviceModel = metadata.deviceModel,
                    deviceManufacturer = metadata.deviceManufacturer,
                    osVersion = metadata.osVersion,
                    batteryPercent = metadata.batteryPercent,
                    pitchDegrees = metadata.pitchDegrees,
                    rollDegrees = metadata.rollDegrees,
                    speedKmh = metadata.speedKmh,
                    cameraLens = metadata.cameraLens,
                    barometricPressureHpa = metadata.barometricPressureHpa,
                    hardwareSummary = "${metadata.deviceModel} | ${metadata.osVersion} | Batt: ${metadata.batteryPercent}%"
                )

                // 3. Save stamped bitmap and Room entry
                val savedId = repository.saveStampedPhoto(stampedBitmap, geoPhoto)

                // 4. Write EXIF metadata into the saved file
                val savedEntity = repository.getPhotoById(savedId)
                // The row is read back after saving, and the EXIF target path is taken from that
                // stored row rather than from the entity built above. If the row or the file is
                // missing, EXIF is skipped and the capture is still reported as saved.
                savedEntity?.let { entity ->
                    val file = File(entity.filePath)
                    if (file.exists()) {
                        // The note comes from the stored row, so a note dropped because
                        // showCustomNote was off is not written into EXIF either.
                        PhotoStamper.writeExifMetadata(file, metadata, now, entity.customNote)
                    }
                }

                _userMessage.value = "GPS photo stamped & saved successfully!"
                onSuccess?.invoke(savedId)
            } catch (e: Exception) {
                // Any failure in stamping, saving or EXIF writing lands here; the exception
                // message is shown and onSuccess is not called.
                e.printStackTrace()
                _userMessage.value = "Failed to save photo: ${e.localizedMessage}"
            } finally {
                _isCapturing.value = false
            }
        }
    }

    /**
     * Processing an image imported from gallery
     */
    fun processGalleryImage(uri: Uri, onSuccess: ((Long) -> Unit)? = null) {
        // Decodes the image and hands the bitmap to processAndSavePhoto, which launches its own
        // coroutine; this coroutine's work ends once decoding is done.
        viewModelScope.launch {
            _isCapturing.value = true
            try {
                // Opening and decoding a full-size image is blocking work, kept off the main thread.
                val bitmap = withContext(Dispatchers.IO) {
                    val inputStream = getApplication<Application>().contentResolver.openInputStream(uri)
                    // The stream is closed after decoding through also, and decodeStream returns
                    // null for data it cannot decode, which the check below turns into a message.
                    BitmapFactory.decodeStream(inputStream).also { inputStream?.close() }
                }

                if (bitmap != null) {
                    processAndSavePhoto(bitmap, onSuccess)
                } else {
                    _userMessage.value = "Unable to load image from gallery."
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _userMessage.value = "Error importing photo: ${e.localizedMessage}"
            } finally {
                _isCapturing.value = false
            }
        }
    }

    /**
     * The database is updated first; the selected photo is then replaced by a copy with the new
     * note only if it is the one edited, so an open detail view shows the change without a reload.
     */
    fun updatePhotoNote(photoId: Long, note: String) {
        viewModelScope.launch {
            repository.updateCustomNote(photoId, note)
            // Refresh selected photo
            val current = _selectedPhoto.value
            if (current != null && current.id == photoId) {
                _selectedPhoto.value = current.copy(customNote = note)
            }
            _userMessage.value = "Note updated"
        }
    }

    /**
     * Clears the selection only when the deleted photo is the one selected, so a detail view does
     * not keep showing a removed photo.
     */
    fun deletePhoto(photo: GeoPhoto) {
        viewModelScope.launch {
            repository.deletePhoto(photo)
            if (_selectedPhoto.value?.id == photo.id) {
                _selectedPhoto.value = null
            }
            _userMessage.value = "Photo deleted"
        }
    }

    /**
     * An activated install is checked with verify, and if that fails it falls back to the same
     * trial check as an install that was never activated; forceOnline is passed through to
     * checkTrial. licenseDetails is re-read at the end on every path.
     */
    fun refreshLicenseAndTrial(forceOnline: Boolean = false) {
        viewModelScope.launch {
            val isActivated = licenseManager.isActivated
            if (isActivated) {
                val isValid = licenseManager.verify()
                if (isValid) {
                    _licenseState.value = com.example.license.LicenseState.Activated(
                        key = licenseManager.savedKey ?: "",
                        tier = licenseManager.tier,
                        expiresAt = licenseManager.expiresAt,
                        customerName = licenseManager.customerName
                    )
                } else {
                    evaluateTrialStatus(forceOnline)
                }
            } else {
                evaluateTrialStatus(forceOnline)
            }
            _licenseDetails.value = licenseManager.licenseDetails
        }
    }

    /**
     * isHandshakeRequired is checked before the trial flags and wins over them; for example, a
     * result with both isHandshakeRequired and isTrialActive true still yields HandshakeRequired.
     * Otherwise isTrialActive picks TrialActive or TrialExpired.
     */
    private suspend fun evaluateTrialStatus(forceOnline: Boolean) {
        val trialStatus = licenseManager.checkTrial(forceOnline)
        if (trialStatus.isHandshakeRequired) {
            _licenseState.value = com.example.license.LicenseState.HandshakeRequired(
                message = trialStatus.message
            )
        } else {
            if (trialStatus.isTrialActive) {
                _licenseState.value = com.example.license.LicenseState.TrialActive(
                    daysLeft = trialStatus.trialDaysLeft,
                    expiresEpoch = trialStatus.expiresEpoch,
                    message = trialStatus.message
                )
            } else {
                _licenseState.value = com.example.license.LicenseState.TrialExpired(
                    message = trialStatus.message
                )
            }
        }
    }

    /**
     * Forces an online trial check to resolve HandshakeRequired states.
     */
    fun performOnlineHandshake() {
        // Maps the result the same way as evaluateTrialStatus but always online, and also sets a
        // handshake error when the server still requires a handshake. The progress flag and the
        // details are reset in finally, so both are updated on success and on exceptions.
        viewModelScope.launch {
            _isHandshakeInProgress.value = true
            _handshakeError.value = null
            try {
                val trial = licenseManager.checkTrial(forceOnline = true)
                if (trial.isHandshakeRequired) {
                    _handshakeError.value = "Unable to connect to license server. Please verify your internet connection."
                    _licenseState.value = com.example.license.LicenseState.HandshakeRequired(
                        message = trial.message
                    )
                } else {
                    if (trial.isTrialActive) {
                        _licenseState.value = com.example.license.LicenseState.TrialActive(
                            daysLeft = trial.trialDaysLeft,
                            expiresEpoch = trial.expiresEpoch,
                            message = trial.message
                        )
                        // Shown only when the forced online check returns an active trial.
                        _userMessage.value = "7-Day Free Trial Initialized Successfully!"
                    } else {
                        _licenseState.value = com.example.license.LicenseState.TrialExpired(
                            message = trial.message
                        )
                    }
                }
            } catch (e: Exception) {
                _handshakeError.value = "Connection error: ${e.localizedMessage ?: "Unknown error"}"
            } finally {
                _isHandshakeInProgress.value = false
                _licenseDetails.value = licenseManager.licenseDetails
            }
        }
    }

    /**
     * Clears the previous error so a reopened dialog does not show the last failure text.
     */
    fun openActivationDialog() {
        _activationError.value = null
        _showActivationDialog.value = true
    }

    fun closeActivationDialog() {
        _showActivationDialog.value = false
        _activationError.value = null
    }

    /**
     * On success the dialog closes and the state becomes Activated, using the saved key if the
     * manager has one and the typed key otherwise; on failure only activationError is set and the
     * dialog stays open. _isActivating is reset after the result is handled.
     */
    fun activateLicense(key: String) {
        viewModelScope.launch {
            _isActivating.value = true
            _activationError.value = null
            val result = licenseManager.activate(key)
            result.onSuccess { msg ->
                _showActivationDialog.value = false
                _userMessage.value = msg
                _licenseState.value = com.example.license.LicenseState.Activated(
                    key = licenseManager.savedKey ?: key,
                    tier = licenseManager.tier,
                    expiresAt = licenseManager.expiresAt,
                    customerName = licenseManager.customerName
                )
                _licenseDetails.value = licenseManager.licenseDetails
            }
            result.onFailure { error ->
                _activationError.value = error.message ?: "Activation failed"
            }
            _isActivating.value = false
        }
    }

    /**
     * Success and failure both re-read the details and call refreshLicenseAndTrial, which computes
     * the new state from the manager; the two branches differ only in the message shown.
     */
    fun deactivateLicense() {
        viewModelScope.launch {
            val result = licenseManager.deactivate()
            result.onSuccess { msg ->
                _userMessage.value = msg
                _licenseDetails.value = licenseManager.licenseDetails
                refreshLicenseAndTrial()
            }
            result.onFailure { error ->
                _userMessage.value = "Device deactivated."
                _licenseDetails.value = licenseManager.licenseDetails
                refreshLicenseAndTrial()
            }
        }
    }

    /**
     * A null result and a result without an available update are handled alike: with manual false,
     * as when called from init, nothing is shown; with manual true the user is told no update was
     * found.
     */
    fun checkForUpdates(manual: Boolean = false) {
        viewModelScope.launch {
            val info = licenseManager.checkUpdate()
            if (info != null && info.isUpdateAvailable) {
                _updateInfo.value = info
            } else if (manual) {
                _userMessage.value = "You are on the latest version (v1.0.1)"
            }
        }
    }

    fun dismissUpdateDialog() {
        _updateInfo.value = null
    }

    /**
     * Forwards the display rotation to the compass sensor; nothing else in this class uses it.
     */
    fun updateDisplayRotation(rotation: Int) {
        compassSensor.updateDisplayRotation(rotation)
    }
}
